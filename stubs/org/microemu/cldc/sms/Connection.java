// Stand-in for the SMS network behind Connector.open("sms://..."), which MicroEmulator looks up as
// org.microemu.cldc.sms.Connection. The premium SMS is a billing service: this stand-in answers unpaid,
// so every send fails and nothing is paid for or unlocked.
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection
{
	public javax.microedition.io.Connection open(String name) throws IOException
	{
		return new Connection();
	}

	public Message newMessage(String type)
	{
		return new TextMessage()
		{
			public void setPayloadText(String text)
			{
			}
		};
	}

	public void send(Message msg) throws IOException
	{
		throw new IOException("SMS not sent: no SMS network here");
	}

	public void close()
	{
	}
}
