/*
 * Shows the activation screen on the first startApp; a later startApp while that screen is flagged
 * visible clears the flag and shows an empty untitled form for the game.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public final class CMidlet extends MIDlet
{
	
	private GameActivation activation;
	
	protected void startApp()
	{
		if(activation==null)
		{
			//首次启动，读取注册记录并显示注册激活界面;
			activation=new GameActivation(this);
			activation.loadRecord();
			activation.show();
		}
		else if(activation.visible)
		{
			//注册激活界面交回控制，进入游戏;
			activation.visible=false;
			//游戏本身不在此源码中，以空窗口代替游戏画面;
			Display.getDisplay(this).setCurrent(new Form(""));
		}
	}
	
	protected void pauseApp()
	{
	}
	
	protected void destroyApp(boolean unconditional)
	{
	}
	
}
