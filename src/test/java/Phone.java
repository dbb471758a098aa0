/*
 * Controls CMidlet inside a headless MicroEmulator the way a user would: it starts or restarts the
 * MIDlet, waits for a screen by title, reads the screen's text, and triggers commands or fills the
 * two input fields directly. Every helper reads the current Displayable of the running MIDlet, so
 * each call acts on whatever screen is showing.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

//测试辅助：在无界面的MicroEmulator中运行CMidlet，像用户一样操作屏幕;
final class Phone
{
	
	//新手机上启动（内存RMS，短信网络替身）;
	static void start()
	{
		// Runs the MIDlet class CMidlet, with SmsCenter loaded as the sms connection
		// implementation.
		Headless.main(new String[]{"--usesystemclassloader","--impl","SmsCenter","CMidlet"});
	}
	
	//在同一记录上再次启动;
	static void restart()
	{
		((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
	}
	
	//等待标题为title的窗口;
	static Form screen(String title) throws InterruptedException
	{
		// Polls 100 times, 50 ms apart, so a screen has about five seconds to appear before the
		// AssertionError.
		for(int i=0;i<100;i++)
		{
			Displayable current=Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
			if(current!=null&&title.equals(current.getTitle()))return (Form)current;
			Thread.sleep(50);
		}
		throw new AssertionError("未出现窗口："+title);
	}
	
	//当前窗口的文字;
	static String text()
	{
		Form form=(Form)Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
		String text="";
		for(int i=0;i<form.size();i++)
		{
			// Only StringItem texts are joined, so the contents of text fields never appear in the
			// result.
			if(form.get(i) instanceof StringItem)text+=((StringItem)form.get(i)).getText();
		}
		return text;
	}
	
	//当前窗口上名为label的命令;
	static Command command(String label)
	{
		DisplayAccess display=MIDletBridge.getMIDletAccess().getDisplayAccess();
		for(int i=0;i<display.getCurrentUI().getCommandsUI().size();i++)
		{
			Command c=((CommandUI)display.getCurrentUI().getCommandsUI().elementAt(i)).getCommand();
			if(c.getLabel().equals(label))return c;
		}
		return null;
	}
	
	//按下名为label的命令;
	static void press(String label)
	{
		DisplayAccess display=MIDletBridge.getMIDletAccess().getDisplayAccess();
		// Delivers the command straight to the current screen without going through key input.
		display.commandAction(command(label), display.getCurrent());
	}
	
	//填写手机号和密码（窗口上的输入框不得焦点，直接设值）;
	static void fill(String phone,String password)
	{
		Form form=(Form)Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
		((TextField)form.get(0)).setString(phone);
		((TextField)form.get(1)).setString(password);
	}
	
}
