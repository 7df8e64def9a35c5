/*
 * Carries one text message from the XSplit extension that uses the "(tp)" separator: the part
 * before it is the message type (for example "TP001" for a scene list), the part after it the
 * body.
 */
package app.integrations.xsplit.msg;

public class XSplitMessageReceivedEvent {
    private String messageType;
    private String messageBody;

    public XSplitMessageReceivedEvent(String messageType, String messageBody) {
        this.messageType = messageType;
        this.messageBody = messageBody;
    }

    public String getMessageType() {
        return messageType;
    }

    public String getMessageBody() {
        return messageBody;
    }
}
