// Stand-in for the data service's ObjAndMsg: an object with a message and its message type.
package at.letto.data.dto;

import at.letto.tools.rest.MsgType;
import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ObjAndMsg<T> {
    public T object;
    private String msg;
    private MsgType msgType;

    public ObjAndMsg(T object) {
        this(object, "", MsgType.OK);
    }

    @JsonIgnore
    public boolean isOk() {
        return msgType == MsgType.OK;
    }
}
