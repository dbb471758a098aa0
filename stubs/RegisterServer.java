import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Hashtable;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

//注册服务器替身：代替游戏的注册服务器，只在127.0.0.1上监听，用户存于内存;
public final class RegisterServer implements HttpHandler
{
	
	//服务号，短信网络替身把发往此号码的短信交给本服务器;
	static final String SERVICE_NUMBER="10600000";
	
	private HttpServer server;
	//已注册用户数，用户ID从1起;
	private int users;
	//用户ID -> 激活的手机号;
	private Hashtable activated=new Hashtable();
	//最后收到的短信;
	String lastSms;
	
	RegisterServer(int port) throws IOException
	{
		server=HttpServer.create(new InetSocketAddress("127.0.0.1",port),0);
		server.createContext("/user_regist/server.php",this);
		server.createContext("/"+SERVICE_NUMBER,this);
		server.start();
	}
	
	public static void main(String[] args) throws IOException
	{
		new RegisterServer(args.length>0?Integer.parseInt(args[0]):8880);
	}
	
	void stop()
	{
		server.stop(0);
	}
	
	public synchronized void handle(HttpExchange exchange) throws IOException
	{
		DataInputStream input=new DataInputStream(exchange.getRequestBody());
		ByteArrayOutputStream buffer=new ByteArrayOutputStream();
		DataOutputStream output=new DataOutputStream(buffer);
		if(exchange.getHttpContext().getPath().equals("/"+SERVICE_NUMBER))
		{
			//短信：<前缀#><11位手机号><用户ID>，以该手机号激活该用户;
			lastSms=input.readUTF();
			String text=lastSms.substring(lastSms.lastIndexOf('#')+1);
			activated.put(Integer.valueOf(text.substring(11)),text.substring(0,11));
		}
		else if(input.readByte()==1)
		{
			//注册：int -1，手机号，密码，int 13;
			users++;
			output.writeByte(2);
			output.writeByte(1);
			output.writeInt(users);
		}
		else
		{
			//查询：int 用户ID;
			int id=input.readInt();
			output.writeByte(4);
			if(id<1||id>users)
			{
				output.writeInt(-1);
			}
			else
			{
				output.writeInt(id);
				String phone=(String)activated.get(Integer.valueOf(id));
				output.writeInt(phone==null?0:1);
				if(phone!=null)
				{
					output.writeInt(phone.length());
					for(int i=0;i<phone.length();i++)output.writeShort(phone.charAt(i));
				}
			}
		}
		
		//每字节写成两位十六进制;
		byte[] body=buffer.toByteArray();
		String hex="";
		for(int i=0;i<body.length;i++)hex+=Integer.toHexString(0x100|(body[i]&0xFF)).substring(1);
		exchange.sendResponseHeaders(200,hex.length()==0?-1:hex.length());
		exchange.getResponseBody().write(hex.getBytes());
		exchange.close();
	}
	
}
