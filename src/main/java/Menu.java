/*
 * Runs a full-screen launcher menu that loads its artwork and strings, lets the user pick a
 * language, browse the bundled games and open a portal or start one game. run() is a polling loop
 * keyed on the int field state: it loads resources, shows the splash, then cycles the language
 * list, menu or exit question every 100 ms until state reaches 100 or a game is launched.
 * keyPressed and keyReleased only write shared fields (state, selected, pressingKey, pressedKey,
 * isPressedEnter), which the loop reads on its next cycle. paint draws whatever state and those
 * fields describe. Images come from one length-prefixed bundle, strings from per-language text
 * files, and the chosen language is kept in a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

import wrapper.WrapperMIDlet;

/**
 * State values used here: 0 loading, 1 splash, 2 language list, 3 menu, 6 exit question, 100
 * finish, 200 launch a game, 300 black screen after the launch. run also loops on 4 and 5, for
 * which paint draws nothing.
 */
public class Menu extends Canvas implements Runnable, Constants
{
	
	private static final String emptyString = "";
	
	private Graphics screen;
	
	/**
	 * Null until load() fills 36 slots from /menu.bin. Indices have fixed roles: 0 top picture,
	 * 1-5 upper game pictures, 6-10 lower game pictures, 11-19 text-box frame and fill, 20-22
	 * label-box pieces, 23-26 up/down arrows in enabled and disabled form, 27-28 side arrows,
	 * 29-30 background tiles, 31-33 soft-key icons, 34-35 scroll track and thumb.
	 */
	private Image[] images = null;

/**
 * Set by readSpecialFeatures from a line starting with portal=. When non-null the name list gains
 * a more-games entry, and selecting it opens this address.
 */
static String portalURL;
   //Demo supporting data
   public static String demoURL;
   /**
    * Becomes true once a non-empty demo message for the current language is read.
    */
   static boolean demoEnabled = false;
   final static String  defaultDemoText = "Demo is over";
   static String  demoText;
   static String   portalText;
   /**
    * Shared by the static helpers readSpecialFeatures and cleanBundle; cleanBundle empties and
    * drops it.
    */
   static Bundle bundle = null;
   
   /**
    * One-based index into lang_code. 0 means no stored choice, which isInitializedLanguages treats
    * as a first launch.
    */
   public static int lang_sel = 0;
	/**
	 * Count of languages from lang.txt whose /text__<code>.txt resource could be opened.
	 */
	public static int lang_num;
	
	/**
	 * Filled by loadLanguageInfo with only the languages that passed the file check, in file
	 * order.
	 */
	public static String[] lang_code = null;
	public static String[] lang_name = null;
	
	/**
	 * True when the language list must be shown after the splash, which happens on a first launch
	 * with more than one language.
	 */
	private static boolean isLanguagesSelector = false;
	private static boolean isMultiLanguages = false;
	
	public static boolean isDemo = false;
	
	/**
	 * Zero-based cursor in the language list; lang_sel is this plus one once confirmed.
	 */
	private int selectedLanguageIndex = 0;

	//图片框绘制参数。
	private static int imageClipX;
	/**
	 * Clip saved by saveImageClip and restored by restoreImageClip. Being static, a second save
	 * before a restore overwrites the first.
	 */
	private static int imageClipY;
	private static int imageClipW;
	private static int imageClipH;
	
	/**
	 * Holds 0 to count-1, so game[i] == selected means the i-th MIDlet is chosen. The picture
	 * lookups compare against game[0] to game[4].
	 */
	private int[] game;
	/**
	 * Menu index one past the more-games entry.
	 */
	private int info;
	/**
	 * Menu index right after the last game, equal to the MIDlet count.
	 */
	private int moregames;
	// 图片序列索引
	private int currentImage = 5;
	// 上次图片轮换的时间。
	private long currentMillis = System.currentTimeMillis();
	
	// 开场logo
	private Image splash;

	private Image icon;

	/**
	 * Bitmap font used for all text. free() sets it to null, so nothing that measures or draws
	 * text may run after a game is launched.
	 */
	private XFont font = new XFont();
	
	private String[] names;
	
	/**
	 * Any positive value makes paint cover the screen with the error text held in t and msg.
	 */
	private int type;
	private Throwable t;
	private String msg;
	
	/**
	 * Read by run, paint and keyPressed. Change it only through changeState, which also sets soft
	 * keys and repaints.
	 */
	private int state;
	
	/**
	 * Only null or non-null and the exact text matter: paintSoftkeys draws icons, not these
	 * strings.
	 */
	private String lsk, rsk;
	
	private int screenWidth = 0, screenHeight = 0;
	
	/**
	 * Index of the first visible line in the current text box. It is reset when the selection
	 * changes so a new text starts at its top.
	 */
	private int scrollingPosition = 0;
	
	/**
	 * Index into names. paintMenu and paintExitQ wrap it back into range before use.
	 */
	private int selected;
	
	/**
	 * Word-wrapped lines, each built once in changeState and then kept, so later language changes
	 * do not rebuild them.
	 */
	private String[] txtAbout;
	private String[] txtMoreGames;
	private String[] txtExitQ;
	/**
	 * Four string groups from the language file (menu, names, softkeys, messages), addressed by
	 * getMessage.
	 */
	public static String[][] texts;
	private String[] portals;
	// 滚动文字偏移量
	private int scrollCount = 0;
	// 上一次按下的指令，用于控制箭头效果显示。
	private int pressedKey = 0;
	// 当前正按下的指令，用于控制上下键按住连击。
	private int pressingKey = 0;
	
	/**
	 * Set on the key thread when more games is selected with a portal. The run loop consumes it
	 * and opens the browser.
	 */
	private boolean isPressedEnter = false;
	// 防止paint()在上次绘制结束前再次执行，避免闪烁。
	private boolean isPaintLock = false;
	
	// 选择对话栏信息显示上下卷动功能用
	private int textBoxLines;
	
	// 根据手机屏幕高度不同，调整界面初始布局。
	private boolean isShortHeight;
	/**
	 * True below 210 px height. It is also true whenever isShortHeight is, so layout code tests
	 * isShortHeight first.
	 */
	private boolean isBitShortHeight;

	/**
	 * 菜单类构造函数 <br>
	 * 
	 */
	public Menu()
	{
		// 初始化游戏数
		initialize();
		// 设为全屏模式
		setFullScreenMode(true);
	}

	/**
	 * Sets up the index layout before any strings exist. names must later hold one entry per game
	 * followed by the extra items at moregames and info.
	 */
	private void initialize()
	{
		// 获取游戏数
		final int games = WrapperMIDlet.getInstance().getMIDletCount();
		System.out.println("games: "+games);
		game = new int[games];
		
		// 设置游戏图片对应索引
		for (int i = 0; i < games; i++)
		{
			game[i] = i;
		}
		
		// 指定索引
		moregames = games;
		// With five MIDlets the games are 0-4, more games is 5 and info is 6.
		info = moregames + 1;
	}

	/**
	 * 设置Soft按钮 <br>
	 * 
	 * @param keys
	 *            按键
	 * @param label
	 *            显示
	 */
	private void setSoftLabel(final int keys, final String label)
	{
		// -6 and -7 are the raw codes this class treats as the left and right soft keys. Any other
		// code is ignored.
		if (keys == -6)
		{
			lsk = label;
		}
		else if (keys == -7)
		{
			rsk = label;
		}
	}

	/**
	 * 设置Soft按钮 <br>
	 * 
	 * @param lsk
	 *            左侧
	 * @param rsk
	 *            右侧
	 */
	private void setSoftkeys(final String lsk, final String rsk)
	{
		setSoftLabel(-6, lsk);
		setSoftLabel(-7, rsk);
	}

	/**
	 * 键释放事件 <br>
	 * 
	 * @param keyCode
	 *            动作
	 */
	public void keyReleased(final int keyCode)
	{
		// 释放按钮时清空按键
		pressingKey = 0;
	}

	/**
	 * 键压下事件 <br>
	 * 
	 * @param keyCode
	 *            动作
	 */
	public void keyPressed(final int keyCode)
	{
		// Runs on the event thread. Only states 2, 3 and 6 react; keys in any other state are
		// dropped.
		switch (state)
		{	
		case 2 :
			handleSelectLanguage(keyCode);
			repaintNow();
			break;
		case 3:
			// The right soft key on the menu opens the exit question, resetting both text
			// scrolling and the title marquee.
			if (keyCode == -7)
			{
				// 如果下方按钮为退出
				// 设置滚动标题偏移量为0
				scrollingPosition = 0;
				scrollCount = 0;
				
				changeState(6);
			}
			else if (isAction(keyCode))
			{
				// 如果为游戏或下方选择SELECT键
				// 如果为more games
				if (moregames == selected)
				{
					// Selecting more games only sets a flag; handleMenu on the run loop then calls
					// startBrowser. Without a portal this entry does nothing.
					if(null != portalURL){
						isPressedEnter = true;
					}
				}
				else if (info != selected)
				{
					// Every index other than more games and info is a game. State 200 makes run
					// free the menu and launch MIDlet number selected.
					changeState(200);
				}
				repaintNow();
			}
			else if (isUp(keyCode))
			{
				// Up and down only record the held key. handleMenu polls pressingKey every cycle,
				// so holding the key scrolls one line per cycle until keyReleased clears it.
				pressingKey = keyCode;
			}
			else if (isDown(keyCode))
			{
				pressingKey = keyCode;
			}
			else if (isLeft(keyCode))
			{
				// 左选择
				selected--;
				
				// 小于最小值
				if (selected < 0)
				{
					// 设置为最大值
					selected = names.length - 1;
				}
				
				// 设置滚动标题偏移量为0
				scrollingPosition = 0;
				scrollCount = 0;
				
				// pressedKey makes drawLabelBox push the matching side arrow outward for one
				// frame.
				pressedKey = keyCode;
				pressingKey = keyCode;
				
				// 选择中为more games或info，在MoreGames areas为不可选时
				if ((moregames == selected && null == portalURL) || (info == selected))
				{
					// More games without a portal shows the about text, and info has nothing to
					// start, so both get no left icon.
					setSoftkeys(null, getMessage(131072));
				}
				else
				{
					// 设置左键为menu
					// 设置右键为exit
					setSoftkeys(getMessage(131070), getMessage(131072));
				}
			}
			else if (isRight(keyCode))
			{
				// 右选择
				selected++;
				
				// 大于最大值
				if (selected >= names.length)
				{
					// 设置为0
					selected = 0;
				}
				
				// 设置滚动标题偏移量为0
				scrollingPosition = 0;
				scrollCount = 0;
				
				pressedKey = keyCode;
				pressingKey = keyCode;
				
				// 选择中为more games或info，在MoreGames areas为不可选时
				if ((moregames == selected && null == portalURL) || (info == selected))
				{
					setSoftkeys(null, getMessage(131072));
				}
				else
				{
					// 设置左键为menu
					// 设置右键为exit
					setSoftkeys(getMessage(131070), getMessage(131072));
				}
			}
			break;
		// Right soft key returns to the menu. Select sets state 100, which ends the run loop and
		// then destroys the MIDlet.
		case 6:
			// 退出确认
			if (keyCode == -7)
			{
				// 设置为菜单画面
				changeState(3);
			}
			else if (isAction(keyCode))
			{
				// 设置为退出中画面
				changeState(100);
				// 设置滚动标题偏移量为0
				scrollingPosition = 0;
			}
			else if (isUp(keyCode))
			{
				pressingKey = keyCode;
			}
			else if (isDown(keyCode))
			{
				pressingKey = keyCode;
			}
			break;
		}
	}

	/**
	 * 判定变换指令 <br>
	 * 
	 * @param keyCode
	 *            对象
	 * @return true:变换键
	 */
	private boolean isAction(final int keyCode)
	{
		// 如果选择，返回确定。
		try
		{
			// KEY_NUM5 and -6, the left soft key here, both select just as FIRE
			// does. getGameAction may throw for unmapped codes, and that counts as false.
			if (keyCode == Canvas.KEY_NUM5 || keyCode == -6)
			{
				return true;
			}
			else if (getGameAction(keyCode) == Canvas.FIRE)
			{
				return true;
			}
		}
		catch (Exception e)
		{
		}
		return false;
	}

	/**
	 * 判定上图 <br>
	 * 
	 * @param keyCode
	 *            对象
	 * @return true:上图
	 */
	private boolean isUp(final int keyCode)
	{
		// 如果为上
		try
		{
			// KEY_NUM2 counts as up. isDown, isLeft and isRight accept KEY_NUM8, KEY_NUM4 and
			// KEY_NUM6 in the same way.
			if (keyCode == Canvas.KEY_NUM2)
			{
				return true;
			}
			else if (getGameAction(keyCode) == Canvas.UP)
			{
				return true;
			}
		}
		catch (Exception e)
		{
		}
		return false;
	}

	/**
	 * 判定下图 <br>
	 * 
	 * @param keyCode
	 *            对象
	 * @return true:下图
	 */
	private boolean isDown(final int keyCode)
	{
		// 如果为下
		try
		{
			if (keyCode == Canvas.KEY_NUM8)
			{
				return true;
			}
			else if (getGameAction(keyCode) == Canvas.DOWN)
			{
				return true;
			}
		}
		catch (Exception e)
		{
		}
		return false;
	}
	
	/**
	 * 判定左图 <br>
	 * 
	 * @param keyCode
	 *            对象
	 * @return true:左图
	 */
	private boolean isLeft(final int keyCode)
	{
		// 如果为左
		try
		{
			if (keyCode == Canvas.KEY_NUM4)
			{
				return true;
			}
			else if (getGameAction(keyCode) == Canvas.LEFT)
			{
				return true;
			}
		}
		catch (Exception e)
		{
		}
		return false;
	}

	/**
	 * 判定右图 <br>
	 * 
	 * @param keyCode
	 *            对象
	 * @return true:右图
	 */
	private boolean isRight(final int keyCode)
	{
		// 如果为右
		try
		{
			if (keyCode == Canvas.KEY_NUM6)
			{
				return true;
			}
			else if (getGameAction(keyCode) == Canvas.RIGHT)
			{
				return true;
			}
		}
		catch (Exception e)
		{
		}
		return false;
	}

	/**
	 * 执行异常 <br>
	 * 
	 * @param type
	 *            目的
	 * @param t
	 *            错误
	 */
	protected void executionException(final int type, final Throwable t)
	{
		// Stores the error and repaints; paint then draws t.toString() in red over a black screen.
		this.type = type;
		this.t = t;
		System.out.println(" t "+t.toString());
		repaintNow();
	}

	/**
	 * 消息 <br>
	 * 
	 * @param type
	 *            目的
	 * @param msg
	 *            错误消息
	 */
	protected void msg(final int type, final String msg)
	{
		this.type = type;
		this.msg = msg;
		System.out.println(" msg "+msg);
		repaintNow();
	}

	/**
	 * 游戏主功能 <br>
	 * 
	 */
	public void run()
	{
		// Becomes false only in state 200. That keeps notifyDestroyed from running after a game
		// has been handed control.
		boolean keepRunning = true;
		screenWidth = getWidth();
		screenHeight = getHeight();
		
		//根据屏幕高度不同，初始布局做下述调整。
		isShortHeight = false;
		// Below 180 px both flags are set, between 180 and 209 only isBitShortHeight. The paint
		// methods use them to pull the layout upward.
		if (screenHeight < 180) {
			isShortHeight = true;
		}
		isBitShortHeight = false;
		if (screenHeight < 210) {
			isBitShortHeight = true;
		}
		
		// 结束前
		while (state != 100 && keepRunning)
		{
			// 根据状态变换控制
			switch (state)
			{
			// 启动
				case 0:
					
					// A missing splash leaves it null, and paintSplash then draws only the white
					// background.
					try
					{
						splash = Image.createImage("/disney_logo.png");
					}
					catch (Exception ioe)
					{
					}

					// 图片加载
					load();
					
					// The font must be loaded before changeState(3) and changeState(6), which wrap
					// text with it.
					font.load("/small_font.png", "/small_font.xft");
					
					isLanguagesSelector = false;
					isMultiLanguages = false;
					
					// 读取选择语言值
					readSettings();
					
					// 判断语言设定
					if (!isInitializedLanguages())
					{
						// The locale-based preselection leaves lang_sel at 1 or more, so
						// loadStrings can index lang_code[lang_sel-1].
						isLanguagesSelector = true;
						// lang_sel 为0时，设为缺省值1。
						if(lang_sel == 0) lang_sel = 1;
						
						// 读取语言元素
						loadStrings();
					}
					else
					{
						// 读取语言元素
						loadStrings();
					}
					
					// 设置状态为开场
					changeState(1);
					// 重绘
					repaintNow();
					break;
				// 开场
				case 1:
					// 直等3秒
					try
					{
						// Holds the splash for three seconds. The loop is blocked meanwhile, so
						// keys pressed in state 1 are ignored.
						Thread.sleep(3000);
					}
					catch (InterruptedException e)
					{
					}
					
					// 包含多种语言时。
					if( 1 < lang_num) 
					{
						// Counts after loadLanguageInfo, which set lang_num in
						// isInitializedLanguages during state 0.
						isMultiLanguages = true;
					}
					
					// 如果取得语言数为1以上，而且标志为显示语言选择
					if (1 < lang_num && isLanguagesSelector)
					{
						// 设置为选择语言状态
						changeState(2);
					}
					else
					{
						// 读取语言元素
						loadStrings();
						// 设置为菜单画面
						changeState(3);
						// 重绘
						repaintNow();
					}
					break;
				// The loop only repaints here. Moving the cursor and confirming happen in
				// keyPressed through handleSelectLanguage.
				case 2:				
					repaintNow();
					try
					{
						Thread.yield();
						Thread.sleep(100);
					}
					catch (Exception e)
					{
					}
					break;
				// One call is one cycle: scroll the held key, advance the marquee, open the portal
				// if flagged, repaint, sleep 100 ms.
				case 3:
					handleMenu();
					break;
				case 4:
					// Opens the portal once isPressedEnter is set, which also moves to state 100
					// through terminate; otherwise it repaints every 100 ms.
					if (isPressedEnter)
					{
						startBrowser(portalURL);
						isPressedEnter = false;
					}
					else
					{
						repaintNow();
						try
						{
							Thread.yield();
							Thread.sleep(100);
						}
						catch (Exception e)
						{
						}
					}
					break;
				case 5:
					repaintNow();
					try
					{
						Thread.yield();
						Thread.sleep(100);
					}
					catch (Exception e)
					{
					}
					break;
				case 6:
					handleExitQ();
					break;
				// free comes first so menu images and font are released before the game starts.
				// keepRunning=false ends the loop, which skips notifyDestroyed and leaves the launched
				// MIDlet running the application.
				case 200:
					// 释放资源
					free();
					// 清空按键显示
					setSoftkeys(null, null);
					// 结束菜单循环
					keepRunning = false;
					// Called after free() so menu images and font are released first. The index
					// passed is the menu index, which equals the MIDlet index for games.
					WrapperMIDlet.getInstance().executeMIDlet(selected);
					// The loop already ends because keepRunning is false. State 300 only makes paint
					// fill the screen black.
					changeState(300);
					break;
				case 300:
					// 返回执行后
					// 重绘
					repaintNow();
					try
					{
						Thread.yield();
						Thread.sleep(100);
					}
					catch (Exception e)
					{
					}
					break;
				default:
					break;
			}
		}
		// 未启动游戏而退出时，结束程序
		if (keepRunning)
		{
			// Reached only when the loop ended through state 100 rather than a game launch.
			WrapperMIDlet.getInstance().notifyDestroyed();
		}
	}
	
	private void repaintNow()
	{
		// Clearing the lock lets the requested paint run. serviceRepaints blocks until it
		// finishes, and the short sleep gives other threads a turn.
		isPaintLock = false;
		repaint();
		serviceRepaints();
		try
		{
			Thread.yield();
			Thread.sleep(10);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * 状态变更 <br>
	 * 
	 * @param state
	 *            变更后的状态
	 */
	public void changeState(final int state)
	{
		this.state = state;
		// Width available to wrapped text. On a 240 px screen this is 164.
		final int txtWidth = screenWidth - 76;
		switch (this.state)
		{
			// The cursor starts on the language preselected from the locale, or on the stored one.
			case 2:
				// The cursor starts on the language preselected from the locale.
				selectedLanguageIndex = lang_sel - 1;
				// 设置左键为OK
				setSoftkeys("OK", null);
				break;
			case 3:
				// 读取图库为菜单用。
				load();
				// 设为计算标题尺寸
				if (null != portals && null == txtMoreGames)
				{
					// Only the first page returned by breakPages is kept. Longer text is reached
					// by scrolling lines, not pages.
					txtMoreGames = font.breakPages(portals[0], txtWidth, -1)[0];
				}
				
				if (null == txtAbout)
				{
					// Combines the MIDlet-Version property with message 196605 (texts[3][0])
					// through XFont.replace, then wraps the result.
					String curVersion = XFont.replace(WrapperMIDlet.getInstance().getAppProperty("MIDlet-Version"),
							this.getMessage(196605));
					txtAbout = font.breakPages(curVersion, txtWidth, -1)[0];
				}
				// 设置左键为menu
				// 设置右键为exit
				// As in keyPressed, more games without a URL and info get no left label.
				setSoftkeys(((moregames == selected && null == portalURL) || (info == selected)) ? null
						: getMessage(131070), getMessage(131072));
				break;
			case 6:
				// 文本用框提示语设置
				if (null == txtExitQ)
				{
					// Message 196606 is texts[3][1]. The lines are wrapped once and reused for
					// every later visit to state 6.
					txtExitQ = font.breakPages(getMessage(196606), txtWidth, -1)[0];
				}
				// 设置左键为menu
				// 设置右键为yes
				setSoftkeys(getMessage(131070), getMessage(131071));
				break;
			default:
				break;
		}
		// 再描绘
		repaintNow();
	}

	/**
	 * 描绘 <br>
	 * 
	 * @param g
	 *            Graphics
	 */
	protected void paint(final Graphics g)
	{
		// The lock is set here and cleared only in repaintNow, so paint requests the system makes
		// between repaintNow calls are skipped.
		if (null == g || isPaintLock)
		{
			return;
		}
		isPaintLock = true;
		
		screen = g;
		
		// 根据状态变换再描绘
		switch (state)
		{
			case 0:
				paintLoading(screen);
				break;
			case 1:
				paintSplash(screen);
				break;
			case 2:
				drawSelectLanguage(screen);
				break;
			case 3:
				paintMenu(screen);
				break;
			case 6:
				paintExitQ(screen);
				break;
			case 200:
			case 300:
				// After free() the images and font are gone, so states 200 and 300 draw only
				// black.
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				break;
		}
		
		// 如果异常发生
		if (0 < type)
		{
			// Drawn after the state content so an error stays visible whatever the state.
			screen.setClip(0, 0, screenWidth, screenHeight);
			screen.setColor(0);
			screen.fillRect(0, 0, screenWidth, screenHeight);
			screen.setColor(0xff0000);
			if (null != t)
			{
				screen.drawString(t.toString(), 0, 20, Graphics.TOP | Graphics.LEFT);
			}
			if (null != msg)
			{
				screen.drawString(msg, 0, 50, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	private void paintLoading(final Graphics g)
	{
	}

	/**
	 * 描绘快照 <br>
	 * 
	 * @param g
	 *            Graphics
	 */
	private void paintSplash(final Graphics g)
	{
		// 页面底层描绘白色
		g.setColor(0xffffff);
		// White background; the splash image is centred on both axes over it.
		g.fillRect(0, 0, screenWidth, screenHeight);
		
		// 描绘快照
		if(splash != null)
		{
			g.drawImage(splash, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
		}
	}
	
	/**
	 * Scales by 100/136 with integer division at each step. For 60: 600000/136 = 4411, then /100 =
	 * 44. For 2: 20000/136 = 147, then /100 = 1.
	 */
	private int changeScaleValueFromQVGA(final int n){
	    return n * 10000 / 136 / 100;
	  }
	
	/**
	 * Returns n unchanged, so its callers use the design values directly as pixels.
	 */
	private int changeScaleValueFromMLes(final int n){
		return n;
	}

	/**
	 * 描绘菜单 <br>
	 * 
	 * @param g
	 *            Graphics
	 */
	private void paintMenu(final Graphics g)
	{
		// 画面底层描绘
		g.setColor(0x000000);
		// Layout from top to bottom: tiled background, optional upper picture, scrolling name
		// label, then a lower picture or a text box, with soft-key icons last.
		g.fillRect(0, 0, screenWidth, screenHeight);
		
		// 如果索引低于最小值
		if (selected < 0)
		{
			// 设为选择最大值
			selected = names.length - 1;
		}
		// 如果索引高于最大值
		if (selected >= names.length)
		{
			// 设为选择最小值
			selected = 0;
		}
		
		// 获取图片尺寸
		int sideImgWidth = images[30].getWidth();
		// 描绘底层图像。
		int width = screenWidth / sideImgWidth;
		
		// Background tiles cover the area above the bottom strip. The extra +1 column and row fill
		// a partial tile at the edge.
		int height = images[30].getHeight();
		// For example, a 320 px screen with a 20 px bottom strip and 20 px tiles gives hcount 15,
		// so 16 rows are drawn.
		int hcount = (screenHeight - images[29].getHeight()) / height;
		for (int i = 0; i < width + 1; i++)
		{
			for (int j = 0; j < hcount + 1; j++)
			{
				g.drawImage(images[30], i * sideImgWidth, j * height, Graphics.TOP | Graphics.LEFT);
			}
		}
		
		// 描绘底部窗口
		sideImgWidth = images[29].getWidth();
		width = screenWidth / sideImgWidth;
		for (int i = 0; i < width + 1; i++)
		{
			// Bottom-anchored at screenHeight, so the strip sits flush with the bottom edge
			// whatever its height.
			g.drawImage(images[29], i * sideImgWidth, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
		}
		
		// Top margin is 18 px, 10 below 210 px height and 6 below 180 px. A 200 px screen
		// therefore starts at 10.
		int startDrawPositionY = changeScaleValueFromMLes(18);
		if(isShortHeight){
			startDrawPositionY = changeScaleValueFromMLes(6);
		} else if (isBitShortHeight) {
			startDrawPositionY = changeScaleValueFromMLes(10) ;
		}
		
		g.drawImage(images[0], screenWidth / 2, startDrawPositionY, 
				Graphics.TOP | Graphics.HCENTER);
		
		// The label box starts under the top picture with a 5 px gap, or 2 px on short screens.
		int topPositionYNextTextBox = startDrawPositionY + images[0].getHeight() + changeScaleValueFromMLes(isShortHeight ? 2 : 5);
		
		// 画中心点
		int positionY = topPositionYNextTextBox;

		// 市场广告
		if (screenWidth <= images[getIndexOfGameImage_UP()].getWidth())
		{
			// 描绘产品广告图像
			g.drawImage(images[getIndexOfGameImage_UP()], screenWidth / 2, positionY,
					Graphics.TOP | Graphics.HCENTER);
			// The upper picture is drawn only when it is at least as wide as the screen. Then the
			// label box moves down by its height plus 4 px, or 2 px on short screens.
			topPositionYNextTextBox += images[getIndexOfGameImage_UP()].getHeight()
								+ changeScaleValueFromMLes(isShortHeight ? 2 : 4);
		}

		// 画中心点
		positionY = topPositionYNextTextBox;
		// 32 px margins on both sides leave room for the side arrows. On a 240 px screen the box
		// is 176 wide.
		int x = 32;
		int boxWidth = screenWidth - 64;
		
		// x of the scroll bar, 24 px in from the right edge and inside the right margin.
		int clip_x = screenWidth - 30 + 6;
		
		// 菜单挂名字用标题框
		drawLabelBox(g, names[selected],
				x, positionY, boxWidth,
				font.getHeight()
				);
		
		// The text box starts one font height plus 3 px (1 px on short screens) plus 1 below the
		// label top.
		int positionYNextTextBox = topPositionYNextTextBox + (font.getHeight() + changeScaleValueFromMLes(isShortHeight ? 1 : 3)) + 1;
		// Leaves 20 px at the bottom for the arrow box. With a 320 px screen and a box top at 150
		// the height is 150.
		int hNextTextBox = screenHeight-(positionYNextTextBox + 18 + changeScaleValueFromMLes(2));

		// 选择游戏时
		if (selected < moregames)
		{
			// 画框的中心点
			positionY = positionYNextTextBox;
			// 照片放置
			g.drawImage(images[getIndexOfGameImage_DOWN()], screenWidth
					/ 2, positionY, Graphics.TOP | Graphics.HCENTER);
					
		}
		else if (moregames == selected)
		{
			// 关闭模式时
			if (null == portalURL)
			{
				// 可显示的行数
				textBoxLines = hNextTextBox / font.getHeight();
				// 绘制文字框
				drawTextBox(g, txtAbout, x, positionYNextTextBox, boxWidth, hNextTextBox);
				// 绘制上下光标
				drawUpDownCursor(g, txtAbout, boxWidth, hNextTextBox, clip_x, positionYNextTextBox+5, 3, hNextTextBox-10);
			}
			else
			{
				// 可显示的行数
				textBoxLines = hNextTextBox / font.getHeight();
				// 绘制文字框
				drawTextBox(g, txtMoreGames, x, positionYNextTextBox, boxWidth, hNextTextBox);
				// 绘制上下光标
				drawUpDownCursor(g, txtMoreGames, boxWidth, hNextTextBox, clip_x, positionYNextTextBox+5, 3, hNextTextBox-10);
			}
		}
		else if (info == selected)
		{
			// 可显示的行数
			textBoxLines = hNextTextBox / font.getHeight();
			// 绘制文字框
			drawTextBox(g, txtAbout, x, positionYNextTextBox, boxWidth, hNextTextBox);
			// 绘制上下光标
			drawUpDownCursor(g, txtAbout, boxWidth, hNextTextBox, clip_x, positionYNextTextBox+5, 3, hNextTextBox-10);
		}
		
		// Drawn last so the icons sit on top of the bottom strip.
		paintSoftkeys(g);
	}

	/**
	 * Maps the first five game indices to upper pictures 5, 1, 2, 3, 4. Any other selection shows
	 * the rotating picture from getCurrentImage. Comparisons stop at the first match, so game[4]
	 * is read only when selected is not 0 to 3.
	 */
	private int getIndexOfGameImage_UP() {
		int imageIndex = currentImage;
		if (game[0] == selected) {
			imageIndex = 5;
		} else if (game[1] == selected) {
			imageIndex = 1;
		} else if (game[2] == selected) {
			imageIndex = 2;
		} else if (game[3] == selected) {
			imageIndex = 3;
		} else if (game[4] == selected) {
			imageIndex = 4;
		} else {
			imageIndex = getCurrentImage();
		}
		
		return imageIndex;
	}
	
	// 取得图片序列的当前图片位置
	private int getCurrentImage() {
		// Advances once at least 5 s have passed since the last change, cycling 1 to 5. From 5 the
		// next value is 6, which wraps to 1.
		if( ((System.currentTimeMillis() - currentMillis) / 1000) >= 5) {
			currentImage++;
			currentMillis = System.currentTimeMillis();
			
			if(currentImage > 5 ) {
				currentImage = 1;
			}
		}
		
		return currentImage;
	}

	/**
	 * Maps the first five games to lower pictures 10, 6, 7, 8, 9. The fallback 0 is unused because
	 * only game indices reach this.
	 */
	private int getIndexOfGameImage_DOWN() {

		int imageIndex = 0;
		if (game[0] == selected) {
			imageIndex = 10;
		} else if (game[1] == selected) {
			imageIndex = 6;
		} else if (game[2] == selected) {
			imageIndex = 7;
		} else if (game[3] == selected) {
			imageIndex = 8;
		} else if (game[4] == selected) {
			imageIndex = 9;
		}
		return imageIndex;
	}
	
	
	/**
	 * 描绘退出窗口 <br>
	 * 
	 * @param g
	 *            Graphics
	 */
	private void paintExitQ(final Graphics g)
	{
		// 画面底层描绘
		g.setColor(0x000000);
		// Same layout and arithmetic as paintMenu, but the label always shows the exit text and
		// the box shows txtExitQ.
		g.fillRect(0, 0, screenWidth, screenHeight);
		
		// 如果索引低于最小值
		if (selected < 0)
		{
			// 设为选择最大值
			selected = names.length - 1;
		}
		// 如果索引高于最大值
		if (selected >= names.length)
		{
			// 设为选择最小值
			selected = 0;
		}
		
		// 获取图片尺寸
		int sideImgWidth = images[30].getWidth();
		// 描绘底层图像。
		int width = screenWidth / sideImgWidth;
		int height = images[30].getHeight();
		int hcount = (screenHeight - images[29].getHeight()) / height;
		for (int i = 0; i < width + 1; i++)
		{
			for (int j = 0; j < hcount + 1; j++)
			{
				g.drawImage(images[30], i * sideImgWidth, j * height, Graphics.TOP | Graphics.LEFT);
			}
		}
		
		// 描绘底部窗口
		sideImgWidth = images[29].getWidth();
		width = screenWidth / sideImgWidth;
		for (int i = 0; i < width + 1; i++)
		{
			g.drawImage(images[29], i * sideImgWidth, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
		}
		
		
		int startDrawPositionY = changeScaleValueFromMLes(18);
		if(isShortHeight){
			startDrawPositionY = changeScaleValueFromMLes(6);
		} else if (isBitShortHeight) {
			startDrawPositionY = changeScaleValueFromMLes(10) ;
		}
		
		// 描绘
		g.drawImage(images[0], screenWidth / 2, startDrawPositionY, 
				Graphics.TOP | Graphics.HCENTER);
		
		int topPositionYNextTextBox = startDrawPositionY + images[0].getHeight() + changeScaleValueFromMLes(isShortHeight ? 2 : 5);

		// 画中心点
		int positionY = topPositionYNextTextBox;

		// 市场广告
		if (screenWidth <= images[getIndexOfGameImage_UP()].getWidth())
		{
			// 描绘产品广告图像
			g.drawImage(images[getIndexOfGameImage_UP()], screenWidth / 2, positionY,
					Graphics.TOP | Graphics.HCENTER);
			topPositionYNextTextBox += images[getIndexOfGameImage_UP()].getHeight()
								+ changeScaleValueFromMLes(isShortHeight ? 2 : 4);
		}

		// 画中心点
		positionY = topPositionYNextTextBox;
		int x = 32;
		int boxWidth = screenWidth - 64;
		
		int clip_x = screenWidth - 30 + 6;
		
		// 标题栏显示退出
		drawLabelBox(g, getMessage(131072),
				x, positionY, boxWidth,
				font.getHeight()
				);
		
		int positionYNextTextBox = topPositionYNextTextBox + (font.getHeight() + changeScaleValueFromMLes(isShortHeight ? 1 : 3)) + 1;
		int hNextTextBox = screenHeight-(positionYNextTextBox + 18 + changeScaleValueFromMLes(2));
		
		
		// 可显示的行数
		textBoxLines = hNextTextBox / font.getHeight();
		// 绘制文字框
		drawTextBox(g, txtExitQ, x, positionYNextTextBox, boxWidth, hNextTextBox);
		// 绘制上下光标
		drawUpDownCursor(g, txtExitQ, boxWidth, hNextTextBox, clip_x, positionYNextTextBox+5, 3, hNextTextBox-10);
		
		paintSoftkeys(g);
	}

	/**
	 * 处理菜单 <br>
	 * 
	 */
	private void handleMenu()
	{
		// Polls the held key, so holding it moves one line each 100 ms cycle. Only the
		// text-showing items scroll.
		if (isUp(pressingKey) || isDown(pressingKey))
		{
			// more games或info时
			if (moregames == selected)
			{
				// 如果为info
				if (null == portalURL)
				{
					handleUpDownCursor(txtAbout, pressingKey);
				}
				else
				{
					handleUpDownCursor(txtMoreGames, pressingKey);
				}
			}
			else if (info == selected)
			{
				handleUpDownCursor(txtAbout, pressingKey);
			}
		}
		
		// 滚动
		// 计算偏移量
		int len = font.stringWidth(names[selected]) + changeScaleValueFromQVGA(60);
		// The marquee moves 3 px per cycle and restarts past text width + 44. An 80 px name gives
		// len 124, so it resets on the 42nd cycle, when scrollCount reaches 126.
		scrollCount += changeScaleValueFromMLes(3);
		// 如果循环完毕
		if (len < scrollCount)
		{
			// 重置
			scrollCount = 0;
		}
		
		// startBrowser ends with terminate(), so opening the portal also moves to state 100 and
		// closes the MIDlet.
		if (isPressedEnter){
			startBrowser(portalURL);
			isPressedEnter = false;
		}
		
		// 再描绘
		repaintNow();

		// 等待循环
		try
		{
			Thread.sleep(100);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * 处理退出 <br>
	 * 
	 */
	private void handleExitQ()
	{
		// Same polling as handleMenu, applied to the exit question text.
		if (isUp(pressingKey) || isDown(pressingKey))
		{
			handleUpDownCursor(txtExitQ, pressingKey);
		}
		
		// 滚动
		// 计算偏移量
		int len = font.stringWidth(getMessage(131072)) + changeScaleValueFromQVGA(60);
		// The marquee advances against the width of the exit label, which is the title shown in
		// state 6.
		scrollCount += changeScaleValueFromMLes(3);
		// 如果循环完毕
		if (len < scrollCount)
		{
			// 重置
			scrollCount = 0;
		}
		
		// 再描绘
		repaintNow();
		// 等待循环
		try
		{
			Thread.sleep(100);
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * 描绘按键 <br>
	 * 
	 * @param g
	 *            Graphics
	 */
	private void paintSoftkeys(final Graphics g)
	{
		// 左键不为空时
		if (lsk != null)
		{
			// Icons only: any non-null left label shows icon 31 at the bottom-left corner.
			g.drawImage(images[31], 15, screenHeight - 9, Graphics.VCENTER | Graphics.HCENTER);
		}
		
		if (rsk != null)
		{
			// The right icon is picked by comparing the label text with the exit (texts[2][2]) and
			// yes (texts[2][1]) strings. Any other text draws no right icon.
			if (0 == rsk.compareTo(getMessage(131072)))
			{
				// 描绘为EXIT
				g.drawImage(images[32], screenWidth - 15, screenHeight - 9, Graphics.VCENTER | Graphics.HCENTER);
			}
			else if (0 == rsk.compareTo(getMessage(131071)))
			{
				// 描绘为YES
				g.drawImage(images[33], screenWidth - 15, screenHeight - 9, Graphics.VCENTER | Graphics.HCENTER);
			}
		}
	}
	
	// 画标题框
	private void drawLabelBox(final Graphics g, final String s, final int x, final int y, final int w, final int h
							  ) 
	{
		// 标题框比文字高1px
		drawBoxUP(g, x, y, w, h + 1);
		
		// 左右各留5px裁剪
		g.setClip(x+5, y, w-10, h);
		
		// Text centre line, box middle plus 1 px (the scaled 2).
		int vctY = y + h/2 + changeScaleValueFromQVGA(2);
		
		// One marquee period: text width plus a 44 px gap.
		int len = font.stringWidth(s) + changeScaleValueFromQVGA(60);
		// 计算偏移量
		font.drawString(g, s, x+(w/2-(scrollCount+len)), vctY, Graphics.VCENTER | Graphics.LEFT);
		// Three copies one period apart make the loop seamless. With scrollCount 0 the middle copy
		// starts at the box centre and the others sit one period to each side, all cut by the clip
		// set above.
		font.drawString(g, s, x+(w/2-scrollCount), vctY, Graphics.VCENTER | Graphics.LEFT);
		font.drawString(g, s, x+(w/2-(scrollCount-len)), vctY, Graphics.VCENTER | Graphics.LEFT);
		
		g.setClip(0, 0, screenWidth, screenHeight);
		
		// 左右箭头描绘
		int leftArrowGap = changeScaleValueFromMLes(5); 
		int rightArrowGap = changeScaleValueFromMLes(5); 
		int arrowH = changeScaleValueFromMLes(7);
		
		// A just-pressed arrow moves 3 px (half of 7) further out than its resting place.
		if(isLeft(pressedKey)){
			g.drawImage(images[27], x - (leftArrowGap+arrowH/2), vctY, 
					Graphics.VCENTER | Graphics.RIGHT);
		} else {
			g.drawImage(images[27], x - leftArrowGap, vctY, 
					Graphics.VCENTER | Graphics.RIGHT);
		}
		
		if(isRight(pressedKey)){
			g.drawImage(images[28], x + w + (rightArrowGap+arrowH/2), vctY, 
					Graphics.VCENTER | Graphics.LEFT);
		} else {
			g.drawImage(images[28], x + w + rightArrowGap, vctY, 
					Graphics.VCENTER | Graphics.LEFT);
		}
		
		// Cleared after one draw, so the arrow nudge lasts one frame per key press.
		pressedKey = 0;
	}
	
	private void drawBoxUP(final Graphics g, final int x, final int y, final int w, final int h) 
	{
		// 画面底层描绘
		g.setColor(0x000000);
		g.fillRect(x, y, w, h);
		
		// 获取图片尺寸
		int sideImgWidth = images[21].getWidth();
		// Edge tiles start one tile in from x. With w 176 and 8 px tiles, 21 tiles cover x+8 to
		// x+176, and the end caps are drawn over the corners.
		int width = w / sideImgWidth - 2;
		
		for (int i = 0; i < width + 1; i++)
		{
				g.drawImage(images[21], x + (i+1)*sideImgWidth, y, 
						Graphics.TOP | Graphics.LEFT);
		}
		// 描绘
		g.drawImage(images[20], x, y+h/2, Graphics.VCENTER | Graphics.LEFT);
		g.drawImage(images[22], x+w+1, y+h/2, Graphics.RIGHT | Graphics.VCENTER);
	}
	
	private void drawBoxDown(final Graphics g, final int x, final int y, final int w, final int h) 
	{
		// 画面底层描绘
		g.setColor(0x000000);
		g.fillRect(x, y, w, h);
		
		// 获取图片尺寸
		int sideImgWidth = images[15].getWidth();
		// Top and bottom edges use the same count, shifted 4 px left so the first tile meets the
		// corner.
		int width = w / sideImgWidth - 1;
		
		for (int i = 0; i < width + 1; i++)
		{
				g.drawImage(images[15], x + ((i+1)*sideImgWidth-4), y, 
						Graphics.TOP | Graphics.LEFT);
		}
		
		// 获取图片尺寸
		sideImgWidth = images[14].getWidth();
		width = w / sideImgWidth - 1;
		
		for (int i = 0; i < width + 1; i++)
		{
				g.drawImage(images[14], x + ((i+1)*sideImgWidth-4), y+h, 
						Graphics.BOTTOM | Graphics.LEFT);
		}
		
		// 获取图片尺寸
		int sideImgHeight = images[12].getHeight();
		// Side pieces start one tile down and are drawn up to h/tile - 1 times, with a 1 px upward
		// shift.
		int hcount = h / sideImgHeight - 2;
		
		for (int i = 0; i < hcount + 1; i++)
		{
				g.drawImage(images[12], x, y+((i+1)*sideImgHeight-1), 
						Graphics.TOP | Graphics.LEFT);
		}
		
		// 获取图片尺寸
		sideImgHeight = images[17].getHeight();
		hcount = h / sideImgHeight - 2;
		
		for (int i = 0; i < hcount + 1; i++)
		{
				g.drawImage(images[17], x+w+1, y+((i+1)*sideImgHeight-1), 
						Graphics.TOP | Graphics.RIGHT);
		}
		
		// 填充框内部
		int fillTileW = images[19].getWidth();
		int fillTileH = images[19].getHeight();
		// Fill tiles sit inside the frame, one tile in horizontally and shifted up 1 px like the
		// side pieces.
		int fillCols = w / fillTileW - 1;
		int fillHcount = h / fillTileH - 2;
		hcount = fillHcount+1;
		
		for (int i = 0; i < fillCols; i++)
		{
			for (int j = 0; j < hcount; j++)
			{
				g.drawImage(images[19], x + ((i+1)*fillTileW), y+((j+1)*fillTileH-1), 
						Graphics.TOP | Graphics.LEFT);
			}
		}
		
		// Corners are drawn last so they cover the ends of the edge rows.
		g.drawImage(images[13], x, y, 
				Graphics.TOP | Graphics.LEFT);
		g.drawImage(images[18], x+w+1, y, 
				Graphics.TOP | Graphics.RIGHT);
		
		g.drawImage(images[16], x+w+1, y+h, 
				Graphics.BOTTOM | Graphics.RIGHT);
		g.drawImage(images[11], x, y+h, 
				Graphics.BOTTOM | Graphics.LEFT);
	}
	
	/**
	 * The bundle layout is one leading int, then for each image an int byte count followed by that
	 * many image bytes. This reads past the leading int.
	 */
	public DataInputStream initializeImageFromBNDL(final String src) throws Exception 
	{
		DataInputStream is = null;
		is = new DataInputStream(getClass().getResourceAsStream(src));
		// BNDL開始位置
		is.readInt();
		return is;
	}
	
	/**
	 * Reads one length-prefixed image and decodes it. A short stream makes readFully throw, which
	 * ends load().
	 */
	public Image loadImageFromBNDL(final DataInputStream is) throws Exception 
	{
		Image ret = null;
		byte[] b = null;
		int len = 0;
		// 画像サイズ
		len = is.readInt();
		b = new byte[len];
		is.readFully(b);
		ret = Image.createImage(b, 0, len);
		b = null;
		return ret;
	}

	/**
	 * Skips one entry using its length prefix without decoding it.
	 */
	public void skipImageFromBNDL(final DataInputStream is) throws Exception 
	{
		// 画像サイズ分飛ばす
		is.skipBytes(is.readInt());	
	}
	
	public void closeImageFromBNDL(final DataInputStream is) throws Exception 
	{
		if(null != is){
			is.close();
		}
	}
	
	
	/** 加载菜单图片 */
	public void load()
	{
		// Loads only when images is null, so the repeated calls from changeState(3) are cheap.
		// After free() the next call reloads.
		if (null != images)
		{
			return;
		}
		
		System.gc();
		DataInputStream is = null;
		try
		{
			// ある程度のサイズは最初に生成しておく
			images = new Image[36];
			System.out.println(36);
			is = initializeImageFromBNDL("/menu.bin");
			// Images are read in bundle order. An exception stops the loop and leaves the later
			// slots null.
			for (int i = 0; i < images.length; i++)
			{
				images[i] = loadImageFromBNDL(is);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			try
			{
				closeImageFromBNDL(is);
			}
			catch (Exception e) {}
		}
		
	}

	/** 開放 */
	public void free()
	{
		// Releases everything the menu holds before a game starts. After this only the black fill
		// in paint is usable.
		font.unload();
		font = null;
		splash = null;
		if (null != images)
		{
			for (int i = 0; i < images.length; i++)
			{
				if (null != images[i])
				{
					images[i] = null;	
				}
			}
		}
		System.gc();
		images = null;
		System.gc();
		try
		{
			Thread.sleep(100);
		}
		catch (Exception e)
		{
		}
		System.gc();
	}

	/**
	 * 开启集市页面。 <br>
	 * 
	 */
	public void startBrowser(final String url)
	{
		try
		{
			if (null != url)
			{
				Thread.sleep(100);
				
				WrapperMIDlet.getInstance().platformRequest(url);
			}
		}
		catch (Exception e)
		{
		}
		// Runs even when url is null or the request fails, so every call ends the menu.
		terminate();
	}

	/**
	 * 结束
	 */
	public void terminate()
	{
		// 设为退出
		changeState(100);
	}
	
	private void loadStrings(){
		
		try
		{
			// lang_sel must be 1 or more here, or the index is negative and only the outer catch
			// runs.
			String lang = lang_code[lang_sel-1];
			Bundle bundle = null;
			try
			{
				// Text resources are named /text__<code>.txt. A failed load leaves texts as before
				// and still goes on to the portal file.
				bundle = new Bundle(("/text__") + lang + (".txt"));
				// 载入语言框
				texts = new String[4][];
				texts[0] = bundle.getArray("menu");
				texts[1] = bundle.getArray("names");
				texts[2] = bundle.getArray("softkeys");
				texts[3] = bundle.getArray("messages");
			}
			catch (Exception e)
			{
				System.out.println("loadStrings1 "+e);
			}
			bundle = null;
			try
			{
				bundle = new Bundle(("/portal__") + lang + (".txt"));
				// 载入语言框
				portals = bundle.getArray("portal");
			}
			catch (Exception e)
			{
				System.out.println("loadStrings2 "+e);
			}
			bundle = null;
			
			// Must run before names is built because it sets portalURL, which decides the list
			// length.
			readSpecialFeatures(lang_sel-1);
			
			if (null == portalURL)
			{
				// Without a portal: five game names (65535 to 65539, that is texts[1][0] to
				// texts[1][4]), then texts[0][0] at index 5, the more-games slot, which then shows
				// the about text.
				names = new String[6];
				names[0] = getMessage(65535);
				names[1] = getMessage(65536);
				names[2] = getMessage(65537);
				names[3] = getMessage(65538);
				names[4] = getMessage(65539);
				names[5] = getMessage(0);
			}
			else
			{
				// With a portal: five game names, texts[0][1] for more games, then texts[0][0] for
				// info at index 6.
				names = new String[7];
				names[0] = getMessage(65535);
				names[1] = getMessage(65536);
				names[2] = getMessage(65537);
				names[3] = getMessage(65538);
				names[4] = getMessage(65539);
				names[5] = getMessage(1);
				names[6] = getMessage(0);
			}
		}
		catch (Exception e)
		{
			System.out.println("loadStrings3 "+e);
		}
	}
	
	 /**
	  * lang is zero-based. If lang.txt cannot be read, the method returns before portalURL and
	  * demoURL are reset, so earlier values stay.
	  */
	 static public void readSpecialFeatures(int lang){
		 System.out.println(" readSpecialFeatures ");

			 try
			 {
				 // Unlike the other resources, the name here has no leading slash.
				 bundle = new Bundle("lang.txt");
			 }
			 catch (Exception e)
			 {
				 return;
			 }

			 demoURL = null;
			 try
			 {
				 String[] demo = bundle.getArray("demo");
				 for(int dt=0;dt<demo.length;++dt)
				 {
					 // Lines containing msg__<code> give the demo text and lines containing
					 // url__<code> the demo address, each from the part after the first '='.
					 if(demo[dt].indexOf("msg__"+lang_code[lang])!=-1)
					 {
						 demoText = getKeyValue(demo[dt]);
						 if( demoText.length() > 0)demoEnabled = true;
					 }
						 
					 if(demo[dt].indexOf("url__"+lang_code[lang])!=-1)
					 {
						 demoURL = getPropertyURL( getKeyValue(demo[dt]) );
						 System.out.println(" demoURL "+demoURL);

					 }
				 }
			 }
			 catch (Exception e)
			 {
				 // No Demo support in lang.txt, default messages
				 if (demoText == null)
				 {
					 demoText = defaultDemoText;
				 }
			 }

			// Reset before the scan, and the last line starting with portal= wins.
			portalURL = null;

			try
			{
				String[] portal = bundle.getArray("urls");
				if (portal != null)	{

					for(int pt=0;pt<portal.length;++pt)
					{
						if(portal[pt].indexOf("portal=")==0)
							portalURL = getPropertyURL( getKeyValue(portal[pt]) );
					}
				}
			}
			catch (Exception e) {
			}
			
			// portal=, community=
			int ptCount = 0;
			// A second pass over the same urls list sizes and fills the GMIDlet arrays. Portal
			// values go through getPropertyURL, community values are used as written.
			try {
				String portal[] = bundle.getArray("urls");
				if(null != portal){
					
					for(int pt=0;pt<portal.length;++pt)
					{
						if(portal[pt].indexOf("portal=")==0) ptCount++;
						if(portal[pt].indexOf("community=")==0) ptCount++;
					}
					
					if(0 < ptCount){
						// For one portal= and one community= line the arrays have length 2, filled
						// in file order.
						GMIDlet.urlNames = new String[ptCount];
						GMIDlet.urlValues = new String[ptCount];
						
						int idx=0;
						for(int pt=0;pt<portal.length;++pt)
						{
							if(portal[pt].indexOf("portal=")==0){
								GMIDlet.urlNames[idx] = "portal";
								GMIDlet.urlValues[idx] = getPropertyURL( getKeyValue(portal[pt]) );
								idx++;
							}
							if(portal[pt].indexOf("community=")==0){
								GMIDlet.urlNames[idx] = "community";
								GMIDlet.urlValues[idx] = getKeyValue(portal[pt]);
								idx++;
							}
						}
					}
				}
			}
			catch (Exception e) {
			}
			
			// Clearing here lets the portal text file reuse the shared bundle field.
			cleanBundle();
			String lang2 = lang_code[lang];
			
			try
			{
				// Only the first entry of the portal key is kept as portalText.
				bundle = new Bundle("portal__"+lang2+".txt");
				portalText=bundle.getArray("portal")[0];
			}
			catch (Exception e)
			{
				return;
			}
			cleanBundle();
	}
	 
	 public static void cleanBundle()
	 {
			// Empties the bundle's table before dropping it; a null bundle means nothing to clean.
			if ( bundle != null )
			{
				bundle.hash.clear();
				bundle = null;
				System.gc();
			}
	 }
	 
	 public static String getPropertyURL(String url)
	 {
		 // Strings not starting with jad: come back unchanged. For jad:P|prefix the application
		 // property P is looked up and the result is prefix&url=value, just prefix if P is unset,
		 // or just the value if the combined string is over 128 characters.
		 int pos = url.indexOf("jad:");
		 if (pos != 0) {
			 return url;
		 }
		 // The | separator is required: without it substring receives -1 and throws.
		 int pos2 = url.indexOf('|');
		 String propertyName = url.substring(pos+"jad:".length(), pos2);
		 String urlPrefix = url.substring(pos2+1);
		 String propertyValue = WrapperMIDlet.getInstance().getAppProperty(propertyName);
		 if (propertyValue == null) {
			 return urlPrefix;
		 }
		 String urlFullString = urlPrefix+"&url="+propertyValue;
		 if ( urlFullString.length() > 128 ) {
			 return propertyValue;
		 }
		 return urlFullString;
	 }
	 
	 public static String getKeyValue(String s)
	 {
		  // Returns everything after the first '='. Without '=' indexOf gives -1, pos becomes 0
		  // and the whole string comes back.
		  int pos = s.indexOf("=")+1;
		  
		  return s.substring(pos,s.length());
	 }
	 
	 /**
	  * Returns false only on a first launch with two or more languages, after preselecting one
	  * from the locale. A single language always forces lang_sel to 1.
	  */
	 private boolean isInitializedLanguages(){
		 
		 /** 获取lang.txt中语言设定 */
		 loadLanguageInfo();
		 
		 /** LANGUAGEが一つならデフォルト言語を選択。 */
		 if (lang_num <= 1) {
			 lang_sel = 1;
			 return true;
		 }
		 
		 /** 設定が無い場合（＝第一回起動時）、デフォルト言語を選択。 */
		 if (lang_sel == 0) {
			 initializeLanguages();
			 return false;
		 }
		 
		 return true;
	 }
		/**
		 * Entries under lang are code,name pairs. Only languages whose text file opens are kept,
		 * so lang_num can be lower than the number of entries.
		 */
		private void loadLanguageInfo()
		{
			Bundle bundle = null;
			try
			{
				try
				{
					bundle = new Bundle("lang.txt");
				}
					catch (Exception e)
				{
					System.out.println("file lang.txt not found");
				}
				
				// If lang.txt failed to load, bundle is null here. The outer catch then leaves
				// lang_num unchanged, which is 0 on a first call.
				String[] lng = bundle.getArray("lang");
				bundle = null;
				lang_code = new String[lng.length];
				lang_name = new String[lng.length];
				int lcount = 0;
				DataInputStream di = null;
				// ターゲットのNAMEをベクターに保存
				Vector vector = new Vector();
				for (int i = 0; i < lng.length; i++)
				{
					// Everything before the first comma is the code and everything after it the
					// display name.
					int cpos = lng[i].indexOf(",");
					lang_code[lcount] = lng[i].substring(0, cpos);
					lang_name[lcount] = lng[i].substring(cpos + 1, lng[i].length());
					try
					{
						// その言語のtxtファイルが無い場合は、その言語を無視する。
						di = new DataInputStream(getClass().getResourceAsStream("/text__" + lang_code[lcount] + ".txt"));
						di.close();
					}
					catch (Exception e)
					{
						continue;
					}
					vector.addElement(lang_name[lcount]);
					lcount++;
				}
				
				di = null;
				// lang_name is rebuilt from the kept names only; lang_code keeps its full length
				// with the kept codes packed at the front.
				lang_num = lcount;
				lang_name = new String[lang_num];
				lcount = 0;
				for (Enumeration enum2 = vector.elements(); enum2.hasMoreElements();)
				{
					lang_name[lcount]=(String)enum2.nextElement();
					lcount++;
				}
				
				bundle = null;
			} catch (Exception ex) {};
		}

		private void initializeLanguages()
		{
			
			// Picks the first language whose code is a prefix of the device locale. With codes en
			// and fr and locale fr-FR, lang_sel becomes 2.
			String cLocale = System.getProperty("microedition.locale");
			if (cLocale == null)
			{
				// initialize the language default value
				lang_sel = 1;
			}
			else
			{	
				lang_sel = 1;
				// The bound check comes first so lang_code is never read past lang_num.
				while ((lang_sel <= lang_num) && ( !cLocale.startsWith(lang_code[lang_sel-1])) )
				{
					lang_sel++;
				}
				// Running off the end leaves lang_sel at lang_num+1, which falls back to the first
				// language.
				if (lang_sel >= lang_num+1) // can't find the mapping language
				{
					lang_sel = 1;
				}
			}
		}
		
		private void handleSelectLanguage(final int keyCode)
		{
			
			// Confirming reloads strings, stores the choice, then opens the menu. Strings must
			// come first because changeState(3) wraps texts from them.
			if (isAction(keyCode))
			{
				// language是从1开始，而且0代表default，所以应该是+1次
				lang_sel = selectedLanguageIndex + 1;
				// 读取语言元素
				loadStrings();
				// 保存语言设定
				saveSettings();
				// 设置为菜单画面
				changeState(3);
			}
			else if (isUp(keyCode))
			{
				// 如果上选择
				selectedLanguageIndex--;
				// 如果索引低于最小值
				if (selectedLanguageIndex < 0)
				{
					// 最大值
					selectedLanguageIndex = lang_num - 1;
				}
			}
			else if (isDown(keyCode))
			{
				// 如果下选择
				selectedLanguageIndex++;
				// 如果索引高于最大值
				if (lang_num <= selectedLanguageIndex)
				{
					// 最小值
					selectedLanguageIndex = 0;
				}
			}
		}
		
		private void drawSelectLanguage(final Graphics g)
		{
			// 画面底层描绘
			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, screenHeight);

			// 获取图片尺寸
			int sideImgWidth = images[30].getWidth();
			// 描绘底层图像。
			int width = screenWidth / sideImgWidth;
			int height = images[30].getHeight();
			int hcount = screenHeight / height;
			for (int i = 0; i < width + 1; i++)
			{
				for (int j = 0; j < hcount + 1; j++)
				{
					g.drawImage(images[30], i * sideImgWidth, j * height, 
							Graphics.TOP | Graphics.LEFT);
				}
			}
			
			// 底部保留高度
			int bottom_h = 18 + 8;
			
			// 26 px are kept for the bottom soft-key area. The rest is split into lang_num+1 equal
			// gaps.
			int height_remain = screenHeight - bottom_h;

			// 按语言数+1等分剩余高度
			int item_gap = height_remain/(lang_num+1);
			
			// 把对象分配在计算出的间隙中
			
			for (int i = 0; i < lang_num; i++)
			{
				
				// Items sit on gap lines. A 320 px screen leaves 294, and three languages give a
				// 73 px gap, so names are centred at 73, 146 and 219.
				int positionY = (i+1)*item_gap;
				
				// The selected name gets arrows on both sides, each placed half the text width
				// plus 5 px from the centre.
				if(selectedLanguageIndex==i){
					// 选中项两侧描绘箭头
					g.drawImage(images[28], screenWidth/2-(font.stringWidth(lang_name[i])+10)/2, positionY, 
							Graphics.VCENTER | Graphics.RIGHT);
					g.drawImage(images[27], screenWidth/2+(font.stringWidth(lang_name[i])+10)/2, positionY, 
							Graphics.VCENTER | Graphics.LEFT);
					// 文本和文字的描绘
					font.drawString(g, lang_name[i], screenWidth/2, positionY, Graphics.HCENTER | Graphics.VCENTER);
				} else {
					// 文本和文字的描绘
					font.drawString(g, lang_name[i], screenWidth/2, positionY, Graphics.HCENTER | Graphics.VCENTER);
				}
				
			}

			// 描绘按键
			paintSoftkeys(g);
		}
		
		public void saveSettings()
		{
			try
			{
				// The second argument creates the store if it is missing. Record 1 holds lang_sel
				// as a 4-byte int.
				RecordStore recordStore = RecordStore.openRecordStore( "Disney_Pack_V1" , true );
				byte[] bytes;
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				DataOutputStream os = new DataOutputStream(out);
				bytes = null;
				try
				{	
					// bytes is assigned only after writeInt succeeds, so the catch below always
					// has data to add.
					os.writeInt(lang_sel);
					
					bytes = out.toByteArray();
					// setRecord throws InvalidRecordIDException while record 1 does not exist.
					// addRecord then creates it, and in a new store the first record gets ID 1.
					recordStore.setRecord(1, bytes, 0, bytes.length);
				}
				catch(InvalidRecordIDException e)
				{
					// レコードが無い場合は新しく追加する。
					recordStore.addRecord(bytes, 0, bytes.length);
				}
				recordStore.closeRecordStore();
				
				recordStore = null;
				os.close();
				os = null;
				out.close();
				out = null;
				bytes = null;
				System.gc();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		
		/**
		 * 读取选择语言设定 <br>
		 */
		public void readSettings()
		{
			byte[] binaryData = null;
			try
			{
				RecordStore recordStore = null;
				
				try
				{
					// Opening creates the store if needed, so a first launch finds it empty and
					// falls back to the default data.
					recordStore = RecordStore.openRecordStore("Disney_Pack_V1", true);
					
					try
					{
						binaryData = recordStore.getRecord(1);
						if (binaryData == null || binaryData.length == 0)
						{
							// 値も入っていない為、Exception処理に飛ばす。
							throw new IllegalStateException();
						}
					}
					catch (Exception e)
					{
						// レコードが存在しない時は、空のデータをデフォルト値として使う。
						binaryData = new byte[1024];
					}
					recordStore.closeRecordStore();
					recordStore = null;
					System.gc();
				}
				catch (Exception e)
				{
					// RecordStore接続失敗時。
				}

				DataInputStream dis = null;
				try
				{
					dis = new DataInputStream(new ByteArrayInputStream(binaryData));
					// The fallback buffer is all zeros, so this reads 0, the first-launch value.
					// If the store could not be opened, binaryData is null, this throws, and
					// lang_sel keeps its current value.
					lang_sel = dis.readInt();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					if (dis != null)
					{
						dis.close();
						dis = null;
					}
					
					dis = null;
					System.gc();
				}
				
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		
					
		/**
		 * 描绘txt <br>
		 * 
		 * @param g
		 * @param s
		 * @param x
		 * @param y
		 * @param w
		 * @param h
		 */
		private void drawTextBox(final Graphics g, final String[] s, final int x, final int y, 
				final int w, final int h
				) 
		{
			drawBoxDown(g, x, y, w, h);
			// 描绘txtArray
			int posY = y-font.getHeight()*scrollingPosition;
			int index = 0;
			for (int i = 0; i < s.length; i++)
			{
				// Draws only lines whose top lies inside the box and at most textBoxLines of them.
				// textBoxLines comes from the caller's last layout.
				if (y <= posY && posY < y + font.getHeight()*textBoxLines && index < textBoxLines)
				{
					font.drawString(g, s[i], x+8, posY, Graphics.TOP | Graphics.LEFT);
					index++;    
				}
				posY += font.getHeight();
			}
		}
		
		/**
		 * 处理txt信息显示时的上下键的显示 <br>
		 * 
		 */
		private void handleUpDownCursor(final String[] s, final int pressingKey)
		{
			try
			{
				// Moves one line per call and never below 0.
				if (isUp(pressingKey) && 0 < scrollingPosition)
				{
					scrollingPosition--;
					
				}
				// The limit is s.length - textBoxLines: 10 lines with 6 visible allow positions 0
				// to 4. A text shorter than the box never scrolls down.
				if (isDown(pressingKey) && scrollingPosition < s.length - textBoxLines)
				{
					scrollingPosition++;
				}
			}
			catch (Exception e)
			{
			}
		}
		/**
		 * イメージ用のクリップ値を保持する。
		 * @param g Graphics
		 */
		public static final void saveImageClip(final Graphics g) {
			// Captures the current clip so restoreImageClip can put it back after a partial draw.
			imageClipX = g.getClipX();
			imageClipY = g.getClipY();
			imageClipW = g.getClipWidth();
			imageClipH = g.getClipHeight();
		}
		
		public static final void restoreImageClip(final Graphics g) {
			g.setClip(imageClipX, imageClipY, imageClipW, imageClipH);
		}
		
		private static final boolean setImageClip(final Graphics g, 
				final int x, final int y, final int w, final int h) {
			// Intersects the requested rectangle with the saved clip. For example 0..50 against a
			// saved 20..100 gives 20..50, width 30.
			int clipX1 = Math.max(x, imageClipX);
			int clipY1 = Math.max(y, imageClipY);
			int clipX2 = Math.min(x + w, imageClipX + imageClipW);
			int clipY2 = Math.min(y + h, imageClipY + imageClipH);
			
			int clipW = clipX2 - clipX1;
			int clipH = clipY2 - clipY1;
			
			// Negative width or height means the two rectangles miss each other, and the draw is
			// skipped. Zero passes and gives an empty clip.
			if(clipW < 0 || clipH < 0){
				return false;
			}
			
			g.setClip(clipX1, clipY1, clipW, clipH);
			return true;
		}
		
		public static final void drawImage(Graphics g, Image img, int x, int y,
				int anchor) {
			g.drawImage(img, x, y, anchor);
		}
		
		/**
		 * 通过裁剪区域描绘图片的一部分。
		 * @param g Graphics
		 * @param img 图像
		 * @param x x座標。
		 * @param y y座標。
		 * @param sx 图片内的x偏移。
		 * @param sy 图片内的y偏移。
		 * @param sw 切割部分的宽。
		 * @param sh 切割部分的高。
		 * @param anchor 图像加载的 基准点的指定。
		 */
		public static final void drawImage(Graphics g, Image img, int x, int y, int sx, int sy,
				int sw, int sh, int anchor) {
			// Shows the region sw by sh at offset sx, sy of img at x, y by shifting the whole
			// image by -sx, -sy under a clip. The clip starts at x, y, so the offsets line up with
			// TOP|LEFT anchoring, which the callers here use.
			saveImageClip(g);
			if (setImageClip(g, x, y, sw, sh)) {
				drawImage(g, img, x - sx, y - sy, anchor);
			}
			restoreImageClip(g);
		}
		
		// 描绘上下键
		private void drawUpDownCursor(final Graphics g, final String[] s, 
				final int boxWidth, final int boxHeight, final int clipx, final int clipy, final int clipw, final int cliph
				) 
		{
			// 底部上下键用框
			drawBoxDown(g, 32, screenHeight - 18, screenWidth - 64, 38);
			
			// The callers pass the text box width and height. Only boxHeight is used, as the
			// visible height in the scroll range.
			int centerX = screenWidth / 2;
			// The bottom box is 38 px tall but starts 18 px above the screen bottom, so only its
			// top 18 px are visible. The arrows start 2 px into it.
			int centerY = screenHeight - 18 + 2;
			
			// Enabled arrows are 23 and 25, disabled ones 24 and 26, decided by the same limits
			// handleUpDownCursor uses.
			boolean canScrollUp = 0 < scrollingPosition;
			boolean canScrollDown = (scrollingPosition < s.length - textBoxLines);
			if(canScrollUp){
				g.drawImage(images[23], centerX, centerY, Graphics.TOP | Graphics.HCENTER);
			} else {
				g.drawImage(images[24], centerX, centerY, Graphics.TOP | Graphics.HCENTER);
			}
			// The down arrow goes directly below the up arrow, using the up arrow's height.
			centerY += images[23].getHeight();
			
			if(canScrollDown){
				g.drawImage(images[25], centerX, centerY, Graphics.TOP | Graphics.HCENTER);
			} else {
				g.drawImage(images[26], centerX, centerY, Graphics.TOP | Graphics.HCENTER);
			}
			
			if(canScrollUp || canScrollDown){
				// 根据滚动高度的变换移动骨条位置。
				int topposition = scrollingPosition*font.getHeight(); // 内容的顶部像素坐标。
				// Scroll range is content height minus box height. 10 lines of 12 px in a 72 px
				// box give 120 - 72 = 48.
				int bottomposition = s.length*font.getHeight(); // 内容的像素高度。
				// 最大滚动范围=内容的像素高度-文字框高度
				drawScrollBar(g, clipx, clipy, clipw, cliph, topposition, bottomposition, bottomposition - boxHeight);
				
			}
					
		}
		
		private void drawScrollBar(final Graphics g, final int x, final int y, final int w, final int h,
				final int topPosition, final int bottomPosition, final int scrollRange) {
			
			// 描绘上半部
			drawImage(g, images[34], 
					x, y,
					0, 0,
					images[34].getWidth(), h/2,
					Graphics.TOP | Graphics.LEFT);
			
			// 描绘下半部
			drawImage(g, images[34], 
					x, y+h/2,
					0, images[34].getHeight()-h/2,
					images[34].getWidth(), h/2, 
					Graphics.TOP | Graphics.LEFT);
			
			// The track is drawn as the top h/2 and bottom h/2 of image 34, so the image ends stay
			// visible at any h.
			int positionY = y;
			// 按滚动位置在最大滚动范围中的比例移动骨条。
			if(0 < topPosition && 0 < scrollRange){
				// The thumb offset is proportional: h 62, top 24 and range 48 give 62*24/48 = 31
				// px down.
				positionY += h*topPosition/scrollRange;
			}
			// 防止骨条超出下端。
			if(y+h-2 < positionY) {
				// Clamped to 2 px above the track end, because top can exceed the range when the
				// text box is shorter than its line count.
				positionY = y+h-2;
			}
					
			g.drawImage(images[35], x-1, positionY, Graphics.TOP | Graphics.LEFT);
		}
		
		/**
		 * 获取语言信息 <br>
		 * 
		 * @param index
		 *            文字符号
		 * @return 文字
		 */
		public static String getMessage(final int index)
		{
			// Before any strings are loaded every lookup returns the text "null" rather than
			// failing.
			if (texts == null)
			{
				return "null";
			}
			// The quotient by 65535 picks the group and the remainder the entry: 131072 gives
			// texts[2][2], 65539 gives texts[1][4], and 196606 gives texts[3][1].
			return texts[index / 65535][index % 65535];
		}
	
}
