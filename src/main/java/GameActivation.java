/*
 * Runs a phone-number registration and SMS activation flow on one MIDP Form, then hands control
 * back to the midlet through startApp. Two bytes steer it: step (0 unregistered, 1 not activated,
 * 2 waiting, 3 activated, matching statusTitles) and state (the sub-screen within that step).
 * Those bytes pick what refreshScreen, showActivateState and showActivationResult draw, and how
 * commandAction reacts to each soft key. Server calls go out as binary POST bodies on a worker
 * thread (run, performHttpRequest), while the UI thread loops on pollResponse until it returns
 * true. step, userId, phoneNumber, password and useProxy are kept in one record of the "REG"
 * record store through saveRecord and loadRecord.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * The same instance serves as the HTTP worker thread's Runnable and as the form's command
 * listener.
 */
public final class GameActivation implements Runnable, CommandListener
{

	//主窗口;
	private Form form;
	
	/**
	 * All seven commands are built once in show; clearCommands removes every one, so each screen
	 * shows only the commands it adds.
	 */
	private Command okCommand;
	private Command exitCommand;
	private Command backCommand;
	private Command activateCommand;
	private Command modifyCommand;
	private Command retryCommand;
	private Command confirmCommand;

	
	//窗口标题;
	private String[] statusTitles={
			"游戏未注册"//----0
			,"游戏未激活"//---1
			,"正在激活等待"//-2
			, "已激活" //-----3
	};
	
	//各状态下的文字说明;
	private String[] statusMessages={
			"您的游戏未注册，免费注册后可免费试玩到朱雀冢第一个BOSS，激活激活短信将解除该限制并赠送一颗鬼玉。请填写真实的手机号，以体验完整游戏功能"
			,"现在激活您的游戏帐号可以不受试玩限制，获赠一颗鬼玉并享受后续服务。"
			,"您的游戏正在激活中，激活成功将获得鬼玉并享受后续服务。若长期处于等待激活可尝试重发激活短信"
			, ""
	};	
	
	/**
	 * Shown on the registration-success screen together with the new userId.
	 */
	private String[] registeredMessages={
			"恭喜您注册成功，您可以马上免费体验部分游戏内容，激活注册帐号可以永久不受此限制。"
	};
	
	
	private CMidlet midlet;
	/**
	 * Guards the one-time creation of the form and its commands in show.
	 */
	private boolean firstShow;
	/**
	 * The meaning depends on step; for example, step 0 with state 4 means a registration request
	 * is in flight.
	 */
	private byte state;//当前状态;
	private TextField phoneField;
	private TextField passwordField;
	private boolean smsSent;
	/**
	 * Default SMS destination and payload prefix; sendActivationSms uses customSmsNumber and
	 * customPayloadPrefix instead when they are non-null.
	 */
	static String defaultSmsNumber="10600000";
	static String defaultPayload="APP_CODE#";
	/**
	 * Filled from a query reply that reports the account as activated; shown on the success
	 * screen.
	 */
	private long activatedPhone;//激活成功的手机号;
	static String customSmsNumber;
	static String customPayloadPrefix;
	
	public GameActivation(CMidlet midlet)
	{
		this.midlet=midlet;
		firstShow=true;
	}
	
	/**
	 * Resets state to 0 and builds the entry screen for the current step, so step must already
	 * hold 0..3 (for example from loadRecord) or the title lookup throws; step 3 returns straight
	 * to the midlet without showing the form.
	 */
	final void show()
	{
		visible=true;
		state=0;
		
		if(firstShow)
		{
			form=new Form(statusTitles[step]);
			okCommand = new Command("确定",Command.OK,1);
			exitCommand=new Command("退出",Command.BACK,1);
			backCommand=new Command("返回",Command.BACK,1);
			activateCommand=new Command("激活",Command.ITEM,1);
			modifyCommand=new Command("修改",Command.BACK,1);
			retryCommand=new Command("重发",Command.BACK,1);
			confirmCommand=new Command("确定",Command.BACK,1);
			form.setCommandListener(this);
			firstShow=false;
		}
		else
		{
			clearCommands();
			form.setTitle(statusTitles[step]);
		}
		
		// Clearing first keeps a repeated show from stacking old text under the new message.
		form.deleteAll();
		form.append(statusMessages[step]);
		switch(step)
		{
		case 0:
			form.addCommand(okCommand);
			form.addCommand(exitCommand);
			break;
		case 1:
			form.addCommand(exitCommand);
			form.addCommand(activateCommand);
			break;
		case 2:
			form.addCommand(retryCommand);
			form.addCommand(okCommand);
			break;
		case 3:
			midlet.startApp();
			return;
		default:
			break;
		}
		
		Display.getDisplay(midlet).setCurrent(form);
		
	}
	
	/**
	 * MIDP ignores removeCommand for a command that is not on the form, so removing all seven is
	 * harmless whatever the previous screen was.
	 */
	private void clearCommands()
	{
		form.removeCommand(okCommand);
		form.removeCommand(exitCommand);
		form.removeCommand(backCommand);
		form.removeCommand(modifyCommand);
		form.removeCommand(activateCommand);
		form.removeCommand(retryCommand);
		form.removeCommand(confirmCommand);
	}
	

	/**
	 * Dispatches first on the command, then on step, then on state; each branch either updates
	 * step and state and redraws, or sets the step to resume from and leaves through
	 * midlet.startApp.
	 */
	public final void commandAction(Command c,Displayable d)
	{
		if(d==form)
		{
			// OK and the registered screen's confirm command take the same path.
			if(c==okCommand||c==confirmCommand)
			{			
				
				switch(step)
				{
				case 0:
					switch(state)
					{
					// Switches from the welcome text to the phone and password fields.
					case 0://未填写注册密保的情况下;
						state=1;
						refreshScreen();
						break;
					case 1://现在提交注册;
						String phoneText;
						// The phone number must be exactly 11 characters, the same as the field's
						// maximum size.
						if((phoneText=phoneField.getString())==null||phoneText.length()!=11)
						{
							refreshScreen();
							form.append("请填写正确的11位手机号");
							return;
						}
						
						phoneNumber=Long.parseLong(phoneText);
						password=passwordField.getString();
						// The 10-character limit matches the password field's maximum size.
						if(password.length()>10)
						{
							refreshScreen();
							form.append("密码不能超过10位");
							return;
						}
						if(password==null||password.length()==0)
						{
							refreshScreen();
							form.append("密码不能为空");
							return;
						}
						// State 4 makes refreshScreen send the registration request and block
						// until it resolves.
						state=4;
						refreshScreen();
						break;
					// Confirm on the registered screen moves the account on to the activation step
					// and leaves.
					case 2:
						step=1;
						state=0;
						midlet.startApp();
						break;
					case 3://注册失败，返回重试;
						state=1;
						refreshScreen();
						break;
					default:
						break;
					}
					break;
				case 1:
					// In step 1, OK only appears on the SMS failure screen (state 2), where
					// sendActivationSms goes back to the activation prompt.
					sendActivationSms();
					break;
				case 2:
					switch(state)
					{
					// OK on the waiting screen asks the server for the activation result.
					case 0://联网查询激活结果
						state=4;
						showActivationResult();
						break;
					case 1:
						break;
					case 2:
						break;
					// OK on the "still waiting, retry?" screen returns to the plain waiting
					// screen.
					case 3://等待激活，返回等待激活界面;
						state=0;
						showActivationResult();
						break;
					default:break;
					
					}
					break;
				
				default:
					break;
				}//end switch(step)
			}
			else if(c==exitCommand||c==backCommand)
			{
				switch(step)
				{
				case 0://
					switch(state)
					{
					case 0://返回，退出;
						
						midlet.startApp();
						break;
					case 1:
						// A userId of -1 means no account was registered, so back returns to the
						// welcome text instead of the activation prompt.
						if(userId==-1)
						{
							state=0;
							refreshScreen();
						}
						else
						{
							step=1;
							state=0;
							showActivateState();
						}
						break;
					case 2:
						break;
					case 3:
						// After a failed registration, the next show starts again from the welcome
						// screen.
						step=0;
						midlet.startApp();
						break;
					default:
						break;
					}
					break;
				case 1://---激活步骤，只处理退出/返回动作;
					switch(state)
					{
					case 0:
					case 2:
						step=1;
						midlet.startApp();
						break;
					// The SMS was sent, so the next show opens on the waiting step.
					case 1://已发送短信;
						step=2;
						midlet.startApp();
						break;
					default:
						break;
					}
					break;
				case 2:
					switch(state)
					{
					case 0:
					case 3://等待激活结果;
						step=2;
						midlet.startApp();
						break;
					case 1://激活成功
						// Step 3 makes the next show return to the midlet immediately.
						step=3;
						midlet.startApp();
						break;
					case 2://激活失败，返回重新注册
						step=0;
						midlet.startApp();
						break;
					default:break;
					
					}
					break;
					
				default:
					break;
				}
			}
			else if(c==modifyCommand)
			{
				step=0;
				state=1;
				refreshScreen();
				form.removeCommand(modifyCommand);
				form.removeCommand(activateCommand);
			}
			else if(c==activateCommand)
			{
				// Reachable from the registered screen and from the activation prompt; both are
				// treated as a fresh activation attempt.
				step=1;
				state=0;
				sendActivationSms();
				form.removeCommand(activateCommand);
			}
			else if(c==retryCommand)
			{
				// Goes back to the activation prompt so the SMS can be sent again.
				step=1;
				state=0;
				showActivateState();
			}
		}
	}
	


	/**
	 * Draws the step-0 registration screens by state. State 4 blocks the caller: it sends the
	 * request, sleeps 500 ms, spins on pollResponse with yields until it returns true, then sets
	 * state 3 or 2 from userId and redraws once more.
	 */
	private void refreshScreen()
	{
		clearCommands();
		
		//判断当前状态，刷新画面;
		switch(state)
		{
		case 0://欢迎界面,用于回复信息的提示;
			form.deleteAll();
			form.append(statusMessages[step]);
			form.addCommand(okCommand);
			form.addCommand(exitCommand);
			break;
		case 1:
			form.deleteAll();
			if(phoneField==null)
			{
				phoneField=new TextField("手机号","",11, TextField.DECIMAL);
			}
			if(passwordField==null)
			{
				passwordField=new TextField("密码","",10, TextField.PASSWORD);
			}
			form.append(phoneField);
			form.append(passwordField);
			form.addCommand(okCommand);
			form.addCommand(backCommand);
			break;
		case 2://注册完毕，保存本地记录并显示用户ID;
			// saveRecord stores the current step, so step is briefly set to 1 to persist
			// "registered, not activated", then restored to 0 so commandAction still handles this
			// screen as step 0.
			step=1;
			saveRecord();
			step=0;
			form.deleteAll();
			form.setTitle("已注册");
			form.append(registeredMessages[0]);
			form.append("您的ID："+userId);
			form.addCommand(confirmCommand);
			form.addCommand(activateCommand);
			break;
		case 3:
			form.deleteAll();
			form.append("注册失败，请检查您的网络连接后重试");
			form.addCommand(okCommand);
			form.addCommand(exitCommand);
			break;
		case 4://正在执行注册命令，等待服务器回应;
			
			form.deleteAll();
			form.append("正在通信，请允许程序收发数据");
			sendRequest(NumberRequest);
			try{Thread.sleep(500);}catch(Exception e){}
			form.deleteAll();
			form.append("正在通信，请等待");
			
			while(true)
			{
				if(pollResponse(NumberRequest))
				{
					break;
				}
				else
				{
					Thread.yield();
				}
			}
			
			// userId stays -1 unless a successful reply assigned one, so exhausted retries and
			// unparsed replies both lead to the failure screen.
			if(userId==-1)state=3;
			else state=2;
			
			refreshScreen();
			break;
		}
		
	}
	
	/**
	 * Draws the activation-step screens: the prompt (state 0), SMS sent (1) and SMS failure (2).
	 */
	private void showActivateState()
	{
		clearCommands();
		switch(state)
		{
		case 0://激活按钮;显示，并添加退出按钮；
			form.deleteAll();
			form.append(statusMessages[step]);
			form.addCommand(exitCommand);
			form.addCommand(activateCommand);
			break;
		case 1://---激活成功_不重发短信;显示激活成功文字，并允许退出;
			form.deleteAll();
			form.append("激活成功，请等待激活结果，下次登陆时自动查询激活结果。");
			form.addCommand(exitCommand);
			break;
		case 2://激活失败
			form.deleteAll();
			form.append("激活失败，是否重试？");
			form.addCommand(okCommand);
			form.addCommand(exitCommand);
			break;
		
		default:
			break;
		}
	}
	

	/**
	 * In state 0, texts the payload prefix followed by phoneNumber and userId with no separator;
	 * for example, phone 12345678901 and userId 57 give prefix+"1234567890157". In state 2 it only
	 * returns to the prompt.
	 */
	private void sendActivationSms()
	{
		switch(state)
		{
		case 0:
			form.deleteAll();
			form.append("激活中……");
			MessageConnection connection = null;
			String target="sms://"+(customSmsNumber==null?defaultSmsNumber:customSmsNumber);
			try
			{
				connection = (MessageConnection) Connector.open(target); // 连接发送短信的目标
				TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE); // 生成并初始化信息
				message.setAddress(target);
				message.setPayloadText((customPayloadPrefix==null?defaultPayload:customPayloadPrefix)+phoneNumber+userId);
				connection.send(message);
				// Set only when send returns without throwing.
				smsSent = true;
				try
				{
					Thread.sleep(200);
				}
				catch (Exception e)
				{
				}
			}
			catch (Exception e)
			{
				smsSent = false;
			}
			finally
			{ // 一般都应该有的关闭连接
				try
				{
					// If Connector.open threw, connection is still null and close throws, which
					// this catch absorbs.
					connection.close();
				}
				catch (Exception e) // 关闭MessageConnection连接
				{
				}
			}
			
			
			if(smsSent)
			{
				state=1;
				
				//保存激活中信息，下次登陆自动查询激活结果;
				step=2;
				saveRecord();
				step=1;
				
			}
			else
			{
				//发送失败提示，并提供重试;
				state=2;
			}
			showActivateState();
			break;
		case 2:
			state=0;
			showActivateState();
			break;
		}
	}
	
	
	/**
	 * Draws the waiting-step screens. State 4 queries the server and maps the reply to a state:
	 * unknown user gives state 2 with step 0, activated (step 3) gives state 1, and anything else
	 * gives state 3.
	 */
	private void showActivationResult()
	{
		clearCommands();
		switch(state)
		{
		case 0://正在获取，提示重做
			form.deleteAll();
			form.append(statusMessages[step]);
			form.addCommand(retryCommand);
			form.addCommand(okCommand);
			break;
		case 1://成功;显示已成功激活，提供返回;
			form.deleteAll();
			form.append("已成功激活游戏！您激活的手机号码为："+activatedPhone+"，密码为："+password+"。保存密码可以享受更多游戏服务。");
			form.addCommand(backCommand);
			break;
		case 2://失败;
			form.deleteAll();
			form.append("激活失败，可能是之前输入的手机号码有误导致，请重新注册");
			form.addCommand(backCommand);
			break;
		case 3://等待激活;当前未得到激活结果;
			form.deleteAll();
			form.append("等待激活中，是否重试？");
			form.addCommand(okCommand);
			form.addCommand(exitCommand);
			break;
		case 4://联网;取得激活结果后，刷新当前步骤，显示相应的结果;
			form.deleteAll();
			form.append("正在通信，请等待");
			sendRequest(QueryRequest);
			//获取激活结果，并运行至相应界面;
			
			while(true)
			{
				if(pollResponse(QueryRequest))
				{
					break;
				}
				else
				{
					Thread.yield();
				}
			}
			
			
			if(userId==-1)
			{
				state=2;
				step=0;//回用户注册窗口
			}
			else//注册成功;
			{	if(step==3)//已激活
					state=1;
				else
					state=3;//未激活
				
			}
			// activatedPhone is replaced by phoneNumber only when it is non-zero and differs; an
			// activated reply already sets both to the same value.
			if(activatedPhone==0||activatedPhone==phoneNumber)
			{
				//不用修改的激活手机号
			}
			else
			{
				//需要被修改成激活手机号
				activatedPhone=phoneNumber;
				
			}
			// Saves the step chosen by the query (3 if activated, 0 if the user is unknown) before
			// step is forced back to 2 for this screen, so the next show resumes from the saved
			// outcome.
			saveRecord();
			step=2;
			showActivationResult();
			break;
		
		}
	}
	
	
	/**
	 * Shared by saveRecord and loadRecord; closeRecordStore closes these and clears them after
	 * each use.
	 */
	String recordStoreName="REG";
	DataInputStream recordInput=null;
	private ByteArrayOutputStream recordBuffer=null;
	private DataOutputStream recordOutput=null;
	RecordStore recordStore=null;
	RecordEnumeration recordEnumeration=null;
	byte[] recordBytes=null;
	
	/**
	 * Writes useProxy, step, userId, phoneNumber and password in that order, which loadRecord
	 * reads back in the same order, so both methods must change together. Any exception is
	 * swallowed and the stored record is left as it was.
	 */
	final void saveRecord()
	{
		
		try
		{
			recordStore=RecordStore.openRecordStore(recordStoreName, true);
			recordBuffer=new ByteArrayOutputStream(); 
			recordOutput=new DataOutputStream(recordBuffer);
			
			//存入GameActivation所涉及的各个变量;
			recordOutput.writeBoolean(useProxy);
			recordOutput.writeByte(step);
			//---userId
			recordOutput.writeInt(userId);
			//---phoneNumber
			recordOutput.writeLong(phoneNumber);
			recordOutput.writeUTF(password);
			
			recordBytes=recordBuffer.toByteArray();
			// MIDP gives the first record added to a store the ID 1, so later saves overwrite that
			// single record.
			if(recordStore.getNumRecords()==0)
			{
				recordStore.addRecord(recordBytes, 0, recordBytes.length);
			}
			else
				recordStore.setRecord(1, recordBytes, 0, recordBytes.length);
		} 
		catch (Exception e){}
		finally{closeRecordStore();}
	}
	
	/**
	 * Opens without creating the store; if it or its record is missing, the exception is swallowed
	 * and fields keep their defaults (userId -1, step 0). Fields read before a failure keep their
	 * new values.
	 */
	final void loadRecord()
	{
		
		try
		{
			recordStore=RecordStore.openRecordStore(recordStoreName, false);
			recordEnumeration=recordStore.enumerateRecords(null, null, false);
			recordBytes=recordEnumeration.nextRecord();
			recordInput=new DataInputStream(new ByteArrayInputStream(recordBytes));
			
			//读出GameActivation所涉及的各个变量;
			useProxy=recordInput.readBoolean();
			step=recordInput.readByte();
			//---userId
			userId=recordInput.readInt();
			//---phoneNumber
			phoneNumber=recordInput.readLong();
			password=recordInput.readUTF();
		} 
		catch (Exception e){}
		finally{closeRecordStore();}
	}
	
	final void closeRecordStore()
	{
		if(recordStore!=null)try{recordStore.closeRecordStore();}catch (Exception e){}
		if(recordBuffer!=null)try{recordBuffer.close();}catch (Exception e){}
		if(recordOutput!=null)try{recordOutput.close();}catch (Exception e){}
		if(recordEnumeration!=null)recordEnumeration.destroy();
		
		recordStore=null;
		recordBuffer=null;
		recordOutput=null;
		recordEnumeration=null;
		recordBytes=null;
		
		System.gc();
	}
	
	
	byte step;
	
	/**
	 * -1 means no registered account; both reply parsing and the screens test for it.
	 */
	int userId=-1;
	long phoneNumber;
	String password;
	
	
	
	
	
	//-*****联网相关;
	private Object lock;
	private int responseStatus;
	private String serverUrl;

	
	private String redirectUrl;
	private byte[] requestBody;
	private byte[] responseBody;

	private byte requestMethod;
	
	private int responseCode;
	/**
	 * Status codes: -1 failure, 0 success, 1 redirect (run loops again), 2 still in progress; the
	 * value 2 also serves as requestMethod for POST.
	 */
	private static final byte REQUEST_PROCEED_STATE = 2;
	private static final int RESPONSE_FAILURE = -1;
	private static final int RESPONSE_PROCEED = REQUEST_PROCEED_STATE;
	private static final int RESPONSE_CHUNK = 1;
	private static final int RESPONSE_SUCCESS = 0;
	private ByteArrayOutputStream requestBuffer;

	//相关变量;
	private HttpConnection httpConnection = null;

	
	
	

    private long currentTime;
	private long requestStartTime;
	private int failCount;
	
	private boolean running;
	private Thread worker;
	/**
	 * pollResponse allows twice this many failures (4) before giving up.
	 */
	private static final int MAX_FAIL_COUNT = 2;
	/**
	 * Request type bytes, written first in the body; replies come back as type 2 or 4.
	 */
	private static final byte NumberRequest = 1;
	private static final byte QueryRequest = 3;
	boolean useProxy;
	private int retryCount;
	boolean visible;
	
	/**
	 * Repeats the HTTP exchange while it reports a redirect and stops with failure once running is
	 * cleared, then publishes the final status under the lock for pollResponse.
	 */
	public void run() {
		int status=0;
		do {
			if (!running) {
				status = RESPONSE_FAILURE;
				break;
			}
			status = performHttpRequest();
			Thread.yield();
		} while (status == RESPONSE_CHUNK);
		redirectUrl = null;
		synchronized (lock) {
			responseStatus = status;
		}

	}

	/**
	 * Builds the body (type byte, then big-endian fields), resets the status to in progress,
	 * stamps the start time for the 10-second timeout and starts a new worker thread on each call.
	 */
	private void sendRequest(byte type) {
		

		
		requestMethod=REQUEST_PROCEED_STATE;
		
		
		serverUrl = "http://register.example:8880/user_regist/server.php";
		requestBuffer = new ByteArrayOutputStream(2048);
		requestBuffer.write(type);
		switch(type)
		{
		case NumberRequest:
			// The register body is int -1, the phone number as a string, the password, then the
			// int 13.
			writeInt(-1);
			writeString(""+phoneNumber);
			writeString(password);
			writeInt(13);
			break;
		case QueryRequest:
			writeInt(userId);
			break;
		default:break;
		}
		try {
			// Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the full
			// body.
			requestBuffer.close();
		} catch (Exception e) {
		}
		requestBody = requestBuffer.toByteArray();
		requestBuffer = null;
		redirectUrl = null;
		responseBody = null;
		
		if (lock == null) {
			lock = new Object();
		}
		synchronized (lock) {
			responseStatus = REQUEST_PROCEED_STATE;
		}
		requestStartTime = System.currentTimeMillis();
		
		worker = new Thread(this);
		running = true;
		worker.start();
	}

	/**
	 * Big-endian: the high 16 bits are written before the low 16; 13 becomes 00 00 00 0D and -1
	 * becomes FF FF FF FF.
	 */
	private void writeInt(int value) {
		writeShort((value >> 16) & 0xFFFF);
		writeShort(value & 0xFFFF);
	}

	private void writeShort(int value) {
		requestBuffer.write((value >> 8) & 0xFF);
		requestBuffer.write(value & 0xFF);
	}

	/**
	 * Writes the character count (not the byte count) as an int, then each char as one, two or
	 * three bytes by its range; null writes length 0, like an empty string. For example, "ab"
	 * gives 00 00 00 02 61 62.
	 */
	private void writeString(String value) {
		if (value == null) {
			writeInt(0);
			return;
		}
		int length = value.length();
		writeInt(length);
		for (int i = 0; i < length; i++) {
			char ch = value.charAt(i);
			if (ch <= 127)
				requestBuffer.write(ch);
			else if (ch <= 2047) {
				requestBuffer.write(((ch >> 6) & 0xFF) | 0xB0);
				requestBuffer.write((ch & 0x3F) | 0x80);
			} else {
				requestBuffer.write(((ch >> 12) & 0xFF) | 0xE0);
				requestBuffer.write(((ch >> 6) & 0x3F) | 0x80);
				requestBuffer.write((ch & 0x3F) | 0x80);
			}
		}
	}

	/**
	 * Reads the shared status under the lock and yields while the request is still in progress, so
	 * the UI loop does not monopolize the CPU.
	 */
	private int getResponseStatus() {
		int status;
		synchronized (lock) {
			status = responseStatus;
		}
		if (status == RESPONSE_PROCEED) {
			Thread.yield();
		}
		return status;
	}

	
	/**
	 * Performs one HTTP exchange. A 3xx reply stores Location and returns the redirect status; any
	 * other reply's body is read whole and hex-decoded into responseBody. Any exception returns
	 * failure.
	 */
	private int performHttpRequest() {
		OutputStream out = null;
		InputStream in = null;
		try {
			String finalUrl = redirectUrl == null ? serverUrl : redirectUrl;
			String url = null;
			if (useProxy) {
				int pos = finalUrl.indexOf('/', 7);
				String path = finalUrl.substring(pos);
				url = "http://10.0.0.172:80" + path;
			} else {
				url = finalUrl;
			}

			// 初始化网络连接、设置网络连接发送请求的方式，主要设置Content-Type、X-Online-Host
			String host = finalUrl;
			int slash;
			if ((slash = finalUrl.indexOf('/', 7)) < 7)
				host = host.substring(7, host.length());
			else
				host = host.substring(7, slash);
			httpConnection = (HttpConnection) Connector.open(url);
			switch (requestMethod) {
			case 1:
				httpConnection.setRequestMethod(HttpConnection.GET);
				break;

			case 2:
				httpConnection.setRequestMethod(HttpConnection.POST);
				break;

			default:
				// Only 1 (GET) and 2 (POST) are accepted; any other value ends the exchange as a
				// failure.
				throw new IOException();
			}
			httpConnection.setRequestProperty("Content-Type",
					"Application/octet-stream");
			if (useProxy) {
				httpConnection.setRequestProperty("X-Online-Host", host);
			}

			// 准备数据，并发送至服务器
			if (requestBody != null) {// send content
				out = httpConnection.openOutputStream();
				for (int i = 0; i < requestBody.length; i++)
					out.write(requestBody[i]);

				out.close();
				out = null;
			}

			// 进行响应处理
			responseCode = httpConnection.getResponseCode();

			// 如果为重定向code，则取域名地址后转，
			// 否则读取返回数据
			if(responseCode >= 300 && responseCode < 400)
			{
				redirectUrl = httpConnection.getHeaderField("Location");
				return RESPONSE_CHUNK;
			}
			else
			{
				String headerKey = null;
				for (int i = 0; (headerKey = httpConnection.getHeaderFieldKey(i)) != null; i++)
					httpConnection.getHeaderField(i);

				// 获取返回的数据，如果有Content-Length为可知数据，否则为不可知数据
				in = httpConnection.openInputStream();
				int length = (int) httpConnection.getLength();
				
				if (length > 0) {
					// The body is hex text with two characters per byte, so a known odd length is
					// rejected.
					if ((length & 1) != 0)// 十六进制编码，长度必须为偶数
						throw new IOException();
					
					responseBody = new byte[length];
					
					// Reads until the buffer is full or the stream ends.
					for (int offset = 0;offset < length;) {
						int read;

						if ((read = in.read(responseBody, offset, length
								- offset)) < 0) {
							break;
						}
						offset += read;
					}

				} else {
					ByteArrayOutputStream output = new ByteArrayOutputStream(
							2048);
					byte buffer[] = new byte[64];
					int read;
					while ((read = in.read(buffer, 0, buffer.length)) >= 0)
					{
						output.write(buffer, 0, read);
					}

					output.close();
					responseBody = output.toByteArray();
				}
				in.close();
				in = null;
				
				//16进制解密;
				for(int i=0;i<responseBody.length;i+=2)
				{
					// Decoding in place works because the write index i/2 never passes the read
					// index i; for example, "4F" becomes 0x4F. An odd unknown-length body throws
					// at i+1 and ends as a failure.
					responseBody[i>>1]=(byte)((hexDigitValue(responseBody[i])<<4)|hexDigitValue(responseBody[i+1]));
				}
				byte[] decoded=new byte[responseBody.length>>1];
				System.arraycopy(responseBody, 0,decoded, 0, decoded.length);
				responseBody=decoded;
				
				httpConnection.close();
				httpConnection = null;
			}
		} catch (Exception e) {
			if (out != null)
				try {
					out.close();
				} catch (IOException eo) {
				}
			if (in != null)
				try {
					in.close();
				} catch (IOException eo) {
				}
			if (httpConnection != null)
				try {
					httpConnection.close();
				} catch (IOException eo) {
				}

			return RESPONSE_FAILURE;
		}
		finally{
			
			if (out != null)
				try {
					out.close();
				} catch (IOException eo) {
				}
			if (in != null)
				try {
					in.close();
				} catch (IOException eo) {
				}
			if (httpConnection != null)
				try {
					httpConnection.close();
				} catch (IOException eo) {
				}
		}
		return RESPONSE_SUCCESS;
	}

	/**
	 * Digits map to 0-9 and letters to 10 and up; any other character throws, which fails the
	 * whole request.
	 */
	private static final int hexDigitValue(int ch) throws Exception
	{
		if(ch >= '0' && ch <= '9')
		{
			return ch - '0';
		}
		else if(ch >= 'a' && ch <= 'z')
		{
			return ch - 'a' + 10;
		}
		else if(ch >= 'A' && ch <= 'Z')
		{
			return ch - 'A' + 10;
		}
		
		throw new Exception();
	}
	

	
	/**
	 * Called repeatedly by the UI loops; returns true once a successful reply is parsed or the
	 * retries are used up, and false while waiting or after resending. The first 10-second timeout
	 * resends once; each later failure flips useProxy and resends while retryCount is below 4.
	 */
	private boolean pollResponse(byte type) {
		currentTime = System.currentTimeMillis();
		if (currentTime - requestStartTime > 10000) {
			if (worker != null)
				running = false;
			// Forcing failure here sends a later timeout through the failure branch below, which
			// flips the proxy and resends.
			responseStatus = RESPONSE_FAILURE;
			if(retryCount==0)
			{
				retryCount++;
				sendRequest(type);
				return false;
			}
			else if(retryCount<2)
			{
				form.append("连接超时"+(useProxy?"关闭代理重试...":"开启代理重试..."));
			}
			else//退出;
				form.append("连接超时！重试无效");
				
		}
		
		switch(getResponseStatus())
		{
		case RESPONSE_FAILURE:
			if(retryCount<2*MAX_FAIL_COUNT)
			{
				retryCount++;
				useProxy=!useProxy;
				sendRequest(type);
			}
			else
			{
				//直接退出;
				return true;
			}
			

			break;
		case RESPONSE_SUCCESS:
			failCount=0;
			
			ByteArrayInputStream byteInput = new ByteArrayInputStream(
					responseBody);
			DataInputStream input = new DataInputStream(byteInput);
			try {
				// Only an HTTP 200 reply is parsed; any other code still returns true, leaving
				// userId and step unchanged.
				if(responseCode==200)
				switch(input.readByte())
				{
				// Type 2 reply: result 1 carries the new userId and result 2 marks the account as
				// activated.
				case 2:
					byte resultType=input.readByte();
					if(resultType==1)
					{
						userId=input.readInt();
					}
					else if(resultType==2)
					{
						step=3;
					}
					
					break;
				// Type 4 reply: a first int of -1 means an unknown user. Otherwise, 1 means
				// activated and is followed by a length and that many shorts holding character
				// codes; subtracting 48 turns '0'..'9' into digits, so 49,51 becomes "13".
				case 4:
					if(input.readInt()==-1)
					{
						userId=-1;//注册失败;
						break;
					}
					
					if(input.readInt()==1)
					{
						step=3;
						//已激活,获取激活的手机号;
						int length=input.readInt();
						
						String digits="";
						for(int i=0;i<length;i++)
						{
							digits+=(input.readShort()-48);
						}
						phoneNumber=activatedPhone=Long.parseLong(digits);
					}
					else
					{
						//未激活
						step=2;
					}
					break;
					
				default:break;
				}
				
			} catch (Exception e) 
			{
				// Parse errors are only printed; the method still returns true, so the caller
				// treats the reply as final.
				e.printStackTrace();
			}
			finally{
				try {
					input.close();
				} catch (Exception e) {}
				try {
					byteInput.close();
				} catch (Exception e) {}
			}
			
			
			return true;
		case RESPONSE_CHUNK:
		case RESPONSE_PROCEED:
			// Redirecting or still in progress, so the method returns false and the caller keeps
			// polling.
			failCount++;
			break;
		default:
			break;
		}
		
		return false;
	}

	
}
