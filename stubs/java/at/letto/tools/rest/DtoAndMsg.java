// Stand-in for the shared tools' DtoAndMsg: a REST result with its data, a message and the message type.
package at.letto.tools.rest;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class DtoAndMsg<T> {

    private T data;
    private String msg;
    private MsgType msgType;

    /** the data, or the carried error thrown as MsgException */
    public static <T> T get(DtoAndMsg<T> d) {
        if (d == null) return null;
        check(d);
        return d.getData();
    }

    /** throws the carried error as MsgException */
    public static void check(DtoAndMsg<?> d) {
        if (d != null && d.getMsgType() == MsgType.ERROR) throw new MsgException(d.getMsg());
    }
}
