import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

//短信网络替身：代替手机网络的短信服务，以 --impl SmsCenter 载入MicroEmulator;
//短信经HTTP交给127.0.0.1上的注册服务器替身，端口取http.proxyPort;
public final class SmsCenter extends ConnectorAdapter implements ImplementationInitialization, MessageConnection
{
	
	public void registerImplementation(Map parameters)
	{
		ImplFactory.registerGCF("sms",this);
	}
	
	public void notifyMIDletStart()
	{
	}
	
	public void notifyMIDletDestroyed()
	{
	}
	
	public Connection open(String name,int mode,boolean timeouts)
	{
		return this;
	}
	
	public Message newMessage(String type)
	{
		return new Sms();
	}
	
	/**
	 * This stub gives null, unlike the Wireless Messaging API, which returns a new message already
	 * addressed to the given address.
	 */
	public Message newMessage(String type,String address)
	{
		return null;
	}
	
	//送往短信地址上的号码，服务器不可达即发送失败;
	public void send(Message message) throws IOException
	{
		Sms sms=(Sms)message;
		URL url=new URL("http://127.0.0.1:"+System.getProperty("http.proxyPort")+"/"+sms.address.substring("sms://".length()));
		HttpURLConnection connection=(HttpURLConnection)url.openConnection();
		connection.setDoOutput(true);
		new DataOutputStream(connection.getOutputStream()).writeUTF(sms.payload);
		connection.getResponseCode();
		connection.disconnect();
	}
	
	/**
	 * This stub returns null at once, unlike the Wireless Messaging API, where receive blocks
	 * until a message arrives.
	 */
	public Message receive()
	{
		return null;
	}
	
	public void setMessageListener(MessageListener listener)
	{
	}
	
	public int numberOfSegments(Message message)
	{
		return 0;
	}
	
	public void close()
	{
	}
	
	//文字短信;
	static final class Sms implements TextMessage
	{
		
		String address;
		String payload;
		
		public String getAddress()
		{
			return address;
		}
		
		public void setAddress(String address)
		{
			this.address=address;
		}
		
		public Date getTimestamp()
		{
			return null;
		}
		
		public String getPayloadText()
		{
			return payload;
		}
		
		public void setPayloadText(String payload)
		{
			this.payload=payload;
		}
		
	}
	
}
