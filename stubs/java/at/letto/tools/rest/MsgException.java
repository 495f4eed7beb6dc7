// Stand-in for the shared tools' MsgException: an error carrying a message key and its parameters.
package at.letto.tools.rest;

import lombok.Getter;

@Getter
public class MsgException extends RuntimeException {

    private final String[] params;

    public MsgException(String msg, String... params) {
        super(msg);
        this.params = params;
    }
}
