/*
 * Runs the registration and activation flow through Phone against a new RegisterServer for each
 * test, and checks the screen texts and the SMS that the server receives. Each test starts on the
 * unregistered screen. activateAndRestart registers, sends the activation SMS, exits to the game
 * and restarts, which brings up the pending-activation screen. Tests that stop or replace the
 * server check the failure screens.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

//注册、激活短信和激活查询，经CMidlet在MicroEmulator中运行，服务器和短信网络为替身;
public class ActivationTest
{
	
	/**
	 * Read from the http.proxyPort system property, the same port SmsCenter posts SMS to; without
	 * that property intValue throws NullPointerException and the class cannot initialise.
	 */
	private static final int PORT=Integer.getInteger("http.proxyPort").intValue();
	private RegisterServer server;
	
	@Before
	public void start() throws Exception
	{
		server=new RegisterServer(PORT);
		Phone.start();
		Phone.screen("游戏未注册");
	}
	
	@After
	public void stop()
	{
		server.stop();
		// Resets the static SMS number so that a test which changes it does not affect later
		// tests.
		GameActivation.customSmsNumber=null;
	}
	
	private void register(String phone,String password)
	{
		Phone.press("确定");
		Phone.fill(phone,password);
		Phone.press("确定");
	}
	
	//注册、激活并退回游戏，再次启动时为等待激活;
	private void activateAndRestart() throws Exception
	{
		register("13812345678","abc");
		Phone.press("激活");
		Phone.press("退出");
		Phone.screen("");
		Phone.restart();
		Phone.screen("正在激活等待");
	}
	
	@Test
	public void registers() throws Exception
	{
		register("13812345678","abc");
		Phone.screen("已注册");
		assertTrue(Phone.text().endsWith("您的ID：1"));
	}
	
	@Test
	public void registrationChecksPhoneAndPassword()
	{
		register("1381234567","abc");
		assertTrue(Phone.text().endsWith("请填写正确的11位手机号"));
		Phone.fill("13812345678","");
		Phone.press("确定");
		assertTrue(Phone.text().endsWith("密码不能为空"));
	}
	
	@Test
	public void registrationFailsWithoutServer()
	{
		server.stop();
		register("13812345678","abc");
		assertEquals("注册失败，请检查您的网络连接后重试",Phone.text());
	}
	
	@Test
	public void activationSendsSms() throws Exception
	{
		register("13812345678","abc");
		Phone.press("激活");
		// The payload is the prefix, the 11-digit phone number and the user ID, which is 1 for the
		// first registration on a new server.
		assertEquals("APP_CODE#138123456781",server.lastSms);
		assertTrue(Phone.text().startsWith("激活成功，请等待激活结果"));
	}
	
	@Test
	public void activationFailsWithoutServer()
	{
		register("13812345678","abc");
		server.stop();
		Phone.press("激活");
		assertEquals("激活失败，是否重试？",Phone.text());
	}
	
	@Test
	public void nextStartShowsActivationAndThenGoesToGame() throws Exception
	{
		activateAndRestart();
		Phone.press("确定");
		assertTrue(Phone.text().startsWith("已成功激活游戏！您激活的手机号码为：13812345678，密码为：abc。"));
		Phone.press("返回");
		Phone.screen("");
		Phone.restart();
		Phone.screen("");
	}
	
	@Test
	public void nextStartKeepsWaitingBeforeServerHasSms() throws Exception
	{
		// RegisterServer has no context for this number, so the SMS never reaches its activation
		// table and the later query finds no phone.
		GameActivation.customSmsNumber="10600001";
		activateAndRestart();
		Phone.press("确定");
		assertEquals("等待激活中，是否重试？",Phone.text());
	}
	
	@Test
	public void nextStartForUnknownIdGoesBackToRegistration() throws Exception
	{
		activateAndRestart();
		server.stop();
		// A new server has no users, so the stored ID 1 is outside its range and the query answers
		// -1.
		server=new RegisterServer(PORT);
		Phone.press("确定");
		assertEquals("激活失败，可能是之前输入的手机号码有误导致，请重新注册",Phone.text());
		Phone.press("返回");
		Phone.screen("");
		Phone.restart();
		Phone.screen("游戏未注册");
	}
	
	@Test
	public void resendShowsActivationPrompt() throws Exception
	{
		activateAndRestart();
		Phone.press("重发");
		assertTrue(Phone.text().startsWith("现在激活您的游戏帐号"));
		assertNotNull(Phone.command("激活"));
	}
	
}
