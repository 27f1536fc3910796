/*
 * Captures one key for the row chosen in the key list: a press that maps to a game action stores
 * that action as the row's mask, and any other key shows a retry hint.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class KeyConfigCanvas extends Canvas
{
	private int keyIndex;
	private boolean showHint;
	private GB4ME midlet;
	public final static String[] KEY_NAMES={"上","下","左","右","A","B","开始","选择"};
	public KeyConfigCanvas(int keyIndex,GB4ME midlet)
	{
		this.keyIndex=keyIndex;
		this.midlet=midlet;
	}
	public void paint(Graphics g)
	{
		int width=getWidth();
		int height=getHeight();
		g.setColor(255,255,255);
		g.fillRect(0, 0, width, height);
		g.setColor(0);
		if (showHint)
		{
			g.drawString("只接受游戏按键，请重新按", 1, 0, Graphics.TOP|Graphics.LEFT);
		}
		// keyIndex must lie in 0-7, the range of KEY_NAMES.
		g.drawString("请设置"+KEY_NAMES[keyIndex]+"键", width/2, height/2, Graphics.BASELINE|Graphics.HCENTER);
	}
	public void keyPressed(int keyCode)
	{
		int act=getGameAction(keyCode);
		switch (act)
		{
		case UP:
		case DOWN:
		case LEFT:
		case RIGHT:
		case FIRE:
		case GAME_A:
		case GAME_B:
		case GAME_C:
		case GAME_D:
			showHint=false;
			// Stores the game action as a bit, so for example FIRE (8) gives mask 256; then the
			// key list is rebuilt with this row still selected.
			GameBoyCanvas.keyMasks[keyIndex]=1<<act;
			midlet.showKeyConfig(keyIndex);
			break;
		default:
			//提示只接受游戏按键
			showHint=true;
			repaint();
			break;
		}
	}
}
