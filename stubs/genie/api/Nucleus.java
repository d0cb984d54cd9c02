// Stand-in for the genie transport library, written for this project: owner of the talk service.
package genie.api;

public class Nucleus {

    private final TalkService talkService;

    private Nucleus() {
        this.talkService = new TalkService();
    }

    /**
     * The stand-in's NucleusConfig carries no settings, so the config only marks the call.
     */
    public static Nucleus createNucleus(NucleusConfig config) {
        return new Nucleus();
    }

    public TalkService getTalkService() {
        return this.talkService;
    }

    /**
     * Hangs up every connection and stops the talk service's timer.
     */
    public void destroy() {
        this.talkService.destroy();
    }
}
