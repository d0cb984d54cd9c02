/*
 * States of a user's login: none yet, in progress, succeeded, or failed.
 */
package cube.service.user;

public enum UserState {
    None,

    LoginProgress,

    LoginSucceed,

    LoginFailed
}
