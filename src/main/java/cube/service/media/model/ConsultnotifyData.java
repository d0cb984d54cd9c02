package cube.service.media.model;

import cube.service.media.Consult;

/**
 * Data of SignalingService consult-notify: {consult: {media, operation}}.
 */
public class ConsultnotifyData {

    public Consult consult;

    public Consult getConsult() {
        return consult;
    }
}
