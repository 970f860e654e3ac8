package net.jalmevel.domain;

/**
 * The wrapper of every web service reply. result is left as parsed JSON, so callers turn it back
 * into text and parse it again as the type that type names.
 */
public class JsonGeneral {
    Boolean success;
    String type;
    String msg;
    Object result;

    public Boolean getSuccess() {
        return success;
    }

    public String getType() {
        return type;
    }

    public String getMsg() {
        return msg;
    }

    public Object getResult() {
        return result;
    }
}
