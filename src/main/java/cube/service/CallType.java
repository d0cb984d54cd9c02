/*
 * Kind of call in progress; Session.getCallType returns NONE whenever isCalling is false.
 */
package cube.service;

public enum CallType {

    P2P,

    CONFERENCE,

    NONE
}
