/*
 * Checks that a first start shows the unregistered screen with the 确定 and 退出 commands, and that 退出
 * leads to the untitled game form.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
	
	@Test
	public void firstStartShowsUnregisteredAndExitGoesToGame() throws Exception
	{
		Phone.start();
		Phone.screen("游戏未注册");
		assertTrue(Phone.text().startsWith("您的游戏未注册"));
		assertNotNull(Phone.command("确定"));
		assertNotNull(Phone.command("退出"));
		Phone.press("退出");
		Phone.screen("");
	}
	
}
