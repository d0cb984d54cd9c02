package cube.service.instruction.model;

import cube.service.common.model.DeviceInfo;

import java.util.List;

/**
 * 指令请求结果。
 */
public class InstructionRequestedResult {

    /*** 被申请指令的对端号码列表。*/
    private List<String> targets;

    /*** 请求成功的设备列表。*/
    public List<DeviceInfo> succeedDevices;

    /*** 请求失败的设备列表。*/
    public List<DeviceInfo> failedDevices;

    /*** 请求的指令信息。*/
    private Instruction instruction;

}
