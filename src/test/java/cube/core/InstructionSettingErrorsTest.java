/*
 * Checks error paths of InstructionService and SettingService for user 1001, with no peer
 * connected. Refusals reach the failed callbacks of recorders borrowed from the instruction and
 * setting job tests, and the CubeError carries the server's code and desc. A last test syncs the
 * setting twice and expects the second sync, with nothing newer, to report the same updateTime and
 * the stored disturb flag.
 */
package cube.core;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import cube.SdkHarness;
import cube.service.common.model.CubeError;
import cube.service.instruction.InstructionService;
import cube.service.instruction.model.Instruction;
import cube.service.instruction.model.InstructionFeedback;
import cube.service.setting.Setting;
import cube.service.setting.SettingService;

/**
 * Instruction and setting requests the server stand-in refuses: a non-200 ack reaches
 * onInstructionFailed / onSettingFailed with its code and desc; and a sync the
 * server has nothing newer for reports the stored setting.
 */
@RunWith(RobolectricTestRunner.class)
public class InstructionSettingErrorsTest {

    private SdkHarness sdk;
    private InstructionService instructions;
    private SettingService settings;
    private final InstructionJobsTest.Recorder instructionRecorder = new InstructionJobsTest.Recorder();
    private final SettingJobsTest.Recorder settingRecorder = new SettingJobsTest.Recorder();

    @Before
    public void setUp() throws Exception {
        sdk = SdkHarness.start(false);
        sdk.login("1001", "Alice", "token-1001");
        instructions = sdk.engine.getInstructionService();
        instructions.addInstructionListener(instructionRecorder);
        settings = sdk.engine.getSettingService();
        settings.addSettingListener(settingRecorder);
    }

    @After
    public void tearDown() {
        instructions.removeInstructionListener(instructionRecorder);
        settings.removeSettingListener(settingRecorder);
        sdk.stop();
    }

    @Test
    public void refusedInstructionAndFeedbackFail() {
        // The group does not exist, so the server refuses the send with 404.
        instructions.sendInstructionToGroups(Collections.singletonList("no-such-group"), new Instruction("open", "door"));
        CubeError error = (CubeError) instructionRecorder.await("failed")[0];
        assertEquals(404, error.code);
        assertEquals("No group no-such-group", error.desc);

        InstructionFeedback feedback = new InstructionFeedback();
        // This Instruction was never sent, and the refusal names instruction 0.
        feedback.instruction = new Instruction("open", "door");
        feedback.code = 200;
        instructions.sendFeedback(feedback);
        assertEquals("No instruction 0", ((CubeError) instructionRecorder.await("failed")[0]).desc);
    }

    @Test
    public void refusedSettingChangesFail() {
        settings.removeTopSession("1002");
        CubeError error = (CubeError) settingRecorder.await("failed")[0];
        assertEquals(404, error.code);
        assertEquals("1002 is not a top session", error.desc);

        // An empty session id is refused with 400.
        settings.addMuteSession("");
        assertEquals(400, ((CubeError) settingRecorder.await("failed")[0]).code);
    }

    @Test
    public void syncWithNothingNewerReportsStoredSetting() {
        Setting.DisturbConfig disturb = new Setting.DisturbConfig();
        disturb.isNotDisturb = true;
        settings.updateDisturbConfig(disturb);
        // Waits for the disturb change to be confirmed before syncing, so the stored setting
        // already holds it.
        settingRecorder.await("disturb");
        settings.syncSetting();
        // The first sync's updateTime is the value the second sync must repeat.
        long updateTime = ((Setting) settingRecorder.await("synced")[0]).updateTime;

        // Nothing has changed since, so the server has nothing newer and the stored setting is
        // reported again.
        settings.syncSetting();
        Object[] synced = settingRecorder.await("synced");
        assertEquals(updateTime, ((Setting) synced[0]).updateTime);
        assertEquals(true, ((Setting) synced[0]).disturb.isNotDisturb);
    }
}
