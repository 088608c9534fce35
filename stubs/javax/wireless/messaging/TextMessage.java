// Stand-in for the Wireless Messaging API (JSR 120), which MicroEmulator lacks: the members the game calls.
package javax.wireless.messaging;

public interface TextMessage extends Message
{
	void setPayloadText(String text);
}
