// Stand-in for the shared tools' MsgType: the kind of message a DtoAndMsg carries.
package at.letto.tools.rest;

public enum MsgType {
    OK,
    ERROR
}
