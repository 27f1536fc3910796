/*
 * Provides the emulator's launcher: it lists the ROM names from games.txt, and on exit it saves
 * and on startup restores the key masks and display options that GameBoyCanvas keeps in static
 * fields. The constructor reads the names and the saved record and sets the BlockCodec palettes
 * before any screen is shown. commandAction then routes by screen: the main list opens settings,
 * key setup, help or a GameBoyCanvas. Each sub-screen hands control back through showMainMenu, or
 * through showKeyConfig for key setup.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GB4ME extends MIDlet implements CommandListener{

	private Display display;
	private List mainList = new List("GBforME", List.IMPLICIT);
	private Form settingsForm;
	private List keyList;
	private Command exitCommand = new Command("退出",Command.SCREEN, 7);
	private Command backCommand = new Command("返回",Command.SCREEN,2);
	private Command okCommand = new Command("确定",Command.SCREEN,4);
	private Command cancelCommand = new Command("取消",Command.SCREEN,3);
	/**
	 * Holds up to ten names; the unused slots stay null and showMainMenu stops at the first null
	 * or empty slot.
	 */
	private String[] gameNames=new String[10];
	private Form helpForm;
	/**
	 * Selects one of the two palette sets, 0 or 1; it defaults to 1 when no valid saved record
	 * exists.
	 */
	private int colorScheme=1;

	public GB4ME() {
		display = Display.getDisplay(this);
		//取游戏列表
		InputStream is=null;
		// i counts the stored names and j holds the current byte, or -1 at end of stream.
		int i=0,j=0;
		StringBuffer sb=new StringBuffer();
		try
		{
			is=this.getClass().getResourceAsStream("games.txt");

			// If the resource is missing, is stays null and the NullPointerException here is
			// caught below, leaving the list empty.
			while((j=is.read())!=-1)
			{	
				if (j==13)
				{//CR
					gameNames[i]=sb.toString();
					i++;
					// Stops after the tenth name; gameNames has no room for text after it.
					if (i>9)
					{
						break;
					}
					// Assumes CR LF line ends, so "a.gb\r\nb.gb" gives "a.gb" then "b.gb" and no
					// LF reaches the name buffer.
					is.read();//跳过CR后的一个字节
					sb=new StringBuffer();

				}
				else
				{
					sb.append((char)j);
				}
			}
			// Stores the text after the last CR; a file ending in CR LF stores an empty string
			// here, which ends the menu list.
			if (i<10)
			{
				gameNames[i]=sb.toString();
			}
		}
		catch (Exception e)
		{
			System.out.println("read games.txt error:"+e.getMessage());
		}
		finally
		{
			try
			{
				if (is!=null)
				{
					is.close();
				}
			}
			catch (Exception e)
			{
			}
		}
		// Bytes 0-31 hold the eight key masks, four bytes each with the high byte first; 0x21-0x26
		// hold frame skip, full screen, orientation, scaling, fps display and colour scheme.
		byte[] conf=null;
		try
		{
			RecordStore rs=RecordStore.openRecordStore("GB4ME", true);
			if (rs.getNumRecords()>0)
			{
				RecordEnumeration re=rs.enumerateRecords(null, null, false);
				conf=re.nextRecord();//第一个record
			}
			rs.closeRecordStore();
		}
		catch (RecordStoreException e)
		{
			System.out.println("setting_load error: "+e);
		}
		// A record of any other length is ignored, so the GameBoyCanvas defaults and colorScheme 1
		// stay in effect.
		if (conf!=null && conf.length==39)
		{
			for (int k=0;k<32;k+=4)
			{
				GameBoyCanvas.keyMasks[k/4]=(conf[k]<<24)+(conf[k+1]<<16)+(conf[k+2]<<8)+conf[k+3];
			}
			GameBoyCanvas.scaled=(conf[0x24]==1);	
			colorScheme=conf[0x26];
			GameBoyCanvas.frameSkip=conf[0x21];
			GameBoyCanvas.fullScreen=conf[0x22]!=0;
			GameBoyCanvas.showFps=conf[0x25]!=0;
			GameBoyCanvas.orientation=conf[0x23];
		}
		//set color scheme
		if (colorScheme==0)
		{
			// All four slots share one array object here, while the other branch gives each slot
			// its own array.
			BlockCodec.COLOR_SCHEMES[0]=BlockCodec.COLOR_SCHEMES[1]=BlockCodec.COLOR_SCHEMES[2]=BlockCodec.COLOR_SCHEMES[3]=new int[]{0xc8e9f0,0x99b5c0,0x667b87,0x223333};
		}
		else
		{
			BlockCodec.COLOR_SCHEMES[0]=new int[]{0xffffff,0xaea5da,0x5140a2,0};
			BlockCodec.COLOR_SCHEMES[1]=new int[]{0xffffff,0xaea5da,0x5140a2,0};
			BlockCodec.COLOR_SCHEMES[2]=new int[]{0xffffff,0x95d5a4,0x579629,0};
			BlockCodec.COLOR_SCHEMES[3]=new int[]{0xffffff,0x92c0e7,0x2f7ed0,0};

		}
	}

	public void startApp() throws MIDletStateChangeException {
		
		showMainMenu();
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
	}

	public void showMainMenu() {
		// Clears and rebuilds the list on each return, so that entries are not appended twice.
		mainList.deleteAll();
		//加游戏列表
		for (int i=0;i<gameNames.length;i++)
		{
			if (gameNames[i]==null || gameNames[i].length()<=0)
			{
				break;
			}
			mainList.append(gameNames[i],null);
		}		
		// These three fixed entries come after the games; commandAction tells them apart by text,
		// so a game with the same name would open that screen instead.
		mainList.append("设置",null);
		mainList.append("按键",null);
		mainList.append("帮助",null);
		mainList.addCommand(exitCommand);
		mainList.setCommandListener(this);
		display.setCurrent(mainList);		
	}

	public void showKeyConfig(int selected) {
		String[] tmp=new String[KeyConfigCanvas.KEY_NAMES.length];
		for (int i=0;i<tmp.length;i++)
		{
			tmp[i]=KeyConfigCanvas.KEY_NAMES[i]+" : "+GameBoyCanvas.keyMasks[i];
		}
		keyList=new List("按键设置",List.IMPLICIT,tmp,null);
		// selected must be a valid row, 0 to 7 for the eight key names, or setSelectedIndex
		// throws.
		keyList.setSelectedIndex(selected,true);
		keyList.addCommand(backCommand);
		keyList.setCommandListener(this);
		display.setCurrent(keyList);		
	}

	public void commandAction(Command command, Displayable displayable) {
		if (displayable==mainList)
		{
			// An IMPLICIT list reports a selection as List.SELECT_COMMAND, so every command except
			// exit falls through to the selection handling.
			if (command==exitCommand)
			{
				//存储设定
				byte[] tmp=new byte[39];
				for(int i=0;i<8;i++)
				{
					tmp[i*4]=(byte)(0xff&(GameBoyCanvas.keyMasks[i]>>24));
					tmp[i*4+1]=(byte)(0xff&(GameBoyCanvas.keyMasks[i]>>16));
					tmp[i*4+2]=(byte)(0xff&(GameBoyCanvas.keyMasks[i]>>8));
					tmp[i*4+3]=(byte)(0xff&GameBoyCanvas.keyMasks[i]);
				}
				tmp[0x24]=(byte)(GameBoyCanvas.scaled?1:0);
				tmp[0x26]=(byte)colorScheme;
				tmp[0x21]=(byte)GameBoyCanvas.frameSkip;
				tmp[0x22]=(byte)(GameBoyCanvas.fullScreen?1:0);
				tmp[0x25]=(byte)(GameBoyCanvas.showFps?1:0);
				tmp[0x23]=(byte)GameBoyCanvas.orientation;
				try {
					RecordStore rs= RecordStore.openRecordStore("GB4ME", true);

					if (rs.getNumRecords()>0)
					{
						RecordEnumeration re=rs.enumerateRecords(null, null, false);
						// Overwrites the first record found, so the store keeps a single settings
						// record.
						rs.setRecord(re.nextRecordId(), tmp, 0, 39);
					}
					else
					{
						rs.addRecord(tmp, 0, 39);
					}
					rs.closeRecordStore();
				} catch (RecordStoreException e) {
					System.out.println("save setting error: "+e);
				}
				notifyDestroyed();
				return;
			}
			//读取选中item，判断是设置、按键、还是游戏
			String selected=mainList.getString(mainList.getSelectedIndex());
			if (selected.equals("设置"))
			{
				//显示设置项
				settingsForm = new Form("设置");
				// A one-character NUMERIC field can only hold one digit, so parsing yields 0-9 or
				// fails when the field is empty.
				TextField frameSkip = new TextField("跳帧(0-5)",""+GameBoyCanvas.frameSkip,1,TextField.NUMERIC);
				ChoiceGroup gameScreen = new ChoiceGroup("显示", Choice.EXCLUSIVE,
						new String[]{"窗口","全屏"},null);						
				if (GameBoyCanvas.fullScreen)
				{
					gameScreen.setSelectedIndex(1,true);
				}
				else
				{
					gameScreen.setSelectedIndex(0,true);
				}
				ChoiceGroup lcd = new ChoiceGroup("屏幕方向", Choice.EXCLUSIVE,
						new String[]{"标准","左旋90度","右旋90度"},null);
				// Any orientation value other than 0 or 1 shows as the third orientation.
				if (GameBoyCanvas.orientation==0)
				{
					lcd.setSelectedIndex(0,true);
				}
				else
				{
					if (GameBoyCanvas.orientation==1)
					{
						lcd.setSelectedIndex(1,true);
					}
					else
					{
						lcd.setSelectedIndex(2,true);
					}
				}
				ChoiceGroup autoLcd = new ChoiceGroup("适应屏幕", Choice.EXCLUSIVE,
						new String[]{"是","否"},null);
				if (GameBoyCanvas.scaled)
				{
					autoLcd.setSelectedIndex(0,true);
				}
				else
				{
					autoLcd.setSelectedIndex(1,true);
				}
				ChoiceGroup fps = new ChoiceGroup("fps", Choice.EXCLUSIVE,
						new String[]{"显示","不显示"},null);
				if (GameBoyCanvas.showFps)
				{
					fps.setSelectedIndex(0,true);
				}
				else
				{
					fps.setSelectedIndex(1,true);
				}
				ChoiceGroup cs = new ChoiceGroup("颜色方案", Choice.EXCLUSIVE,
						new String[]{"标准","彩色"},null);
				if (colorScheme==0)
					cs.setSelectedIndex(0,true);
				else
					cs.setSelectedIndex(1,true);
				settingsForm.append(frameSkip);
				settingsForm.append(gameScreen);
				settingsForm.append(lcd);
				settingsForm.append(autoLcd);
				settingsForm.append(fps);
				settingsForm.append(cs);
				settingsForm.addCommand(okCommand);
				settingsForm.addCommand(cancelCommand);
				settingsForm.setCommandListener(this);
				display.setCurrent(settingsForm);
			}
			else if(selected.equals("按键"))
			{
				//显示按键设置
				showKeyConfig(0);
			}
			else if(selected.equals("帮助"))
			{
				//显示帮助信息
				helpForm=new Form("帮助");
				helpForm.append("GBforME beta5\n\nGameBoy模拟器\nhttp://www.emuhome.example\n\n");
				helpForm.append("GBforME游戏制作方法\n1.下载GB4ME.jar的最新版本。jar文件是zip格式，可以用winrar之类打开。将游戏rom直接拷入jar文件内。注意,模拟器最多支持10个ROM。\n");
				helpForm.append("2.编辑games.txt文件,将rom的名字+后缀名写进去，回车结尾，一个游戏一行。然后拷入jar内\n");
				helpForm.append("3.打开Manifest.MF文件，修改如下两行\n");
				helpForm.append("MIDlet-Name: BattleCity\nMIDlet-1: BattleCity, , GB4ME\n");
				helpForm.append("将其中的BattleCity改为对应的游戏名，例如mario。拷入jar覆盖原文件。\n");
				helpForm.append("4，jar文件就完成了，一些手机如索爱直接使用即可。有些手机需要jad文件，可以用jad生成工具jadmaker自动产生。");
				helpForm.addCommand(backCommand);
				helpForm.setCommandListener(this);
				display.setCurrent(helpForm);
			}
			else
			{
				//运行游戏
				display.setCurrent(new GameBoyCanvas(selected,this));					
			}

		}
		else if(displayable==keyList)
		{
			//读取选中的keyconfig
			if (command==backCommand)
			{
				showMainMenu();
			}
			else
			{
				display.setCurrent(new KeyConfigCanvas(keyList.getSelectedIndex(),this));
			}
		}
		else if (displayable==settingsForm)
		{
			//根据选中的item设置。
			//选框读取，设置
			if (command==okCommand)
			{
				//frameSkip
				try
				{
					// get(0) to get(5) depend on the append order above; reordering the appends
					// breaks these casts and mappings.
					GameBoyCanvas.frameSkip=Integer.parseInt(((TextField)settingsForm.get(0)).getString());
				}
				catch (NumberFormatException e)
				{
					//输入为空时保留原跳帧设置
				}
				GameBoyCanvas.fullScreen=((ChoiceGroup)settingsForm.get(1)).getSelectedIndex()==1;
				// The choice index is stored as is: 0 standard, 1 rotated left, 2 rotated right.
				GameBoyCanvas.orientation=((ChoiceGroup)settingsForm.get(2)).getSelectedIndex();
				GameBoyCanvas.scaled=((ChoiceGroup)settingsForm.get(3)).getSelectedIndex()==0;
				GameBoyCanvas.showFps=((ChoiceGroup)settingsForm.get(4)).getSelectedIndex()==0;
				// Rebuilds the palettes at once so the next game uses the new scheme; colorScheme
				// is kept so it is saved on exit.
				if (((ChoiceGroup)settingsForm.get(5)).getSelectedIndex()==1)
				{
					colorScheme=1;
					BlockCodec.COLOR_SCHEMES[0]=new int[]{0xffffff,0xaea5da,0x5140a2,0};
					BlockCodec.COLOR_SCHEMES[1]=new int[]{0xffffff,0xaea5da,0x5140a2,0};
					BlockCodec.COLOR_SCHEMES[2]=new int[]{0xffffff,0x95d5a4,0x579629,0};
					BlockCodec.COLOR_SCHEMES[3]=new int[]{0xffffff,0x92c0e7,0x2f7ed0,0};
				}
				else
				{
					colorScheme=0;
					BlockCodec.COLOR_SCHEMES[0]=new int[]{0xc8e9f0,0x99b5c0,0x667b87,0x223333};
					BlockCodec.COLOR_SCHEMES[1]=new int[]{0xc8e9f0,0x99b5c0,0x667b87,0x223333};
					BlockCodec.COLOR_SCHEMES[2]=new int[]{0xc8e9f0,0x99b5c0,0x667b87,0x223333};
					BlockCodec.COLOR_SCHEMES[3]=new int[]{0xc8e9f0,0x99b5c0,0x667b87,0x223333};
				}
			}
			// Cancel reaches here directly, leaving every setting unchanged.
			showMainMenu();
		}
		else if (displayable==helpForm)
		{
			showMainMenu();
		}
	}

	
}
