import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * Scripted event interpreter that executes scenario commands and per-frame events together.
 */
public final class ScriptRunner
{
	/**
	 * Shared singleton instance.
	 */
	private static ScriptRunner instance = null;

	/**
	 * Head node of the loaded command list.
	 */
	private ScriptCommand commands = null;

	/**
	 * Stack of command keys waiting to be run.
	 */
	private int[] opStack;

	/**
	 * Top index for {@code opStack}.
	 */
	private int stackTop = -1;

	/**
	 * The battle manager the commands act on.
	 */
	private GameManager manager = null;

	/**
	 * Stored x positions of the slots.
	 */
	 public int[] slotX = null;

	/**
	 * Stored y positions of the slots.
	 */
	 public int[] slotY = null;
	 
	 /**
	  * Unit ids tracked by the slots.
	  */
	  public byte[] slotUnitIds = null;

	/**
	 * Constructs the script runner.
	 * @param owner the state object used for lookups
	 */
	private ScriptRunner(GameManager owner)
	{
		// The head node is a sentinel that never runs; loadScript counts appended commands in its
		// opcode.
		manager = owner;
		slotX = new int[10];
		slotY = new int[10];
		slotUnitIds = new byte[10];
		// Holds 60 keys, but isStackFull stops pushes once the top index reaches 20, so at most 21
		// keys wait at once; extra pushes are dropped.
		opStack = new int[60];
		commands = new ScriptCommand(0,(byte)0,(byte)0,(byte)0,"");// script command list
	}

	/**
	 * Initializes the data used when loading a level.
	 */
	 public final void clearAll()
	{
		// Unlike clearCommands, this also zeroes the ten slot positions and their tracked unit
		// ids.
		ScriptCommand temp = commands.next;
		ScriptCommand freetemp = null;
		while(temp != null){
			freetemp = temp;
			temp = temp.next;
			freetemp.unlink();
		}

		stackTop = -1;
		for(int i=0;i<10;i++)
		{
			slotX[i] = 0;
			slotY[i] = 0;
			slotUnitIds[i] = 0;
		}
	}
	 /**
	  * Unlinks all loaded commands and empties the stack.
	  */
	  public final void clearCommands()
	{
		ScriptCommand temp = commands.next;
		ScriptCommand freetemp = null;
		while(temp != null){
			freetemp = temp;
			temp = temp.next;
			freetemp.unlink();
		}

		stackTop = -1;
	}
	/**
	 * Encode four signed bytes into one integer key.
	 * @param first most significant byte
	 * @param second second byte
	 * @param third third byte
	 * @param fourth least significant byte
	 * @return packed integer
	 */
	private int packBytes(byte first,byte second,byte third,byte fourth)
	{
		// Big-endian, matching the readInt keys in loadScript: bytes 0x32,1,2,3 give 0x32010203. A
		// first byte of 128 or more gives a negative key.
		return (first&0xFF)<<24 | (second&0xFF)<<16 | (third&0xFF)<<8 | (fourth&0xFF);
	}

	/**
	 * Checks if the stack is full.
	 * @return whether the stack is full
	 */
	private boolean isStackFull(){
		if(stackTop >= 20) return true;
		return false;
	}

	/**
	 * Checks if the stack is empty.
	 * @return whether the stack is empty
	 */
	private boolean isStackEmpty(){
		if(stackTop == -1) return true;
		return false;
	}

	/**
	 * Pops the top element of the stack.
	 * @return the popped integer, or -1 when the stack is empty
	 */
	private int pop(){
		if(isStackEmpty()){
			System.out.println("Error: Pop out of top");
			return -1;
		}
		return opStack[stackTop--];
	}

	/**
	 * Pushes a value onto the stack.
	 * Builds a key from four bytes and pushes it.
	 * @param first first byte
	 * @param second second byte
	 * @param third third byte
	 * @param fourth fourth byte
	 */
	 public final void push(byte first,byte second,byte third,byte fourth)
	{
		if(isStackFull()){
			System.err.println("PushError: FULL");
			return;
		}
		int key = packBytes(first,second,third,fourth);
		opStack[++stackTop] = key;
	}
	

	/**
	 * Returns the stored instance, creating and storing it on the first call.
	 * @param main the state object used for lookups
	 * @return the runner
	 */
	public final static ScriptRunner getInstance(GameManager main)
	{
		if(instance == null)
		{
			return instance = new ScriptRunner(main);
		}
		else{
			return instance;
		}
	}



	/**
	 * Executes the commands matching each pushed key.
	 */
	 public final void runCommands(){
		Unit chara = null;
		ScriptCommand temp = null;
		int key;

		// Each slot's position is refreshed from the unit id it tracks before any command runs;
		// slots whose unit is not found keep their old values.
		for(int i=0;i<10;i++){
			chara = manager.findUnit(slotUnitIds[i]);
			if(chara != null) setSlot(i,chara.x,chara.y);//存储角色位置
		}
		temp = null;

		// Keys come off last-in first-out; for each key every matching command runs in list order.
		while(!isStackEmpty()){
			key = pop();// key of the commands to run
			temp = commands.next;
			
			while(temp != null)
			{
				if(key == temp.key)
				{
					// Moves on before dispatching, since dispatch may unlink the current node.
					ScriptCommand current = temp;
					temp = temp.next;
					dispatch(current);
				}
				else
				{
					temp = temp.next;
				}
			}
		}

		System.gc();
	}

	/**
	 * Adds an actor object.
	 * @param comm the command to run
	 */
	public final void addUnit(ScriptCommand comm){
		manager.addUnit(comm.arg1,comm.arg2,comm.text);
		manager.repaint(false);
	}

	/**
	 * Changes the actor position and renders the update.
	 * @param comm the command to run
	 */
	public final void placeUnit(ScriptCommand comm){
		// The text must be the unit id in decimal and that unit must exist, or this throws.
		Unit chara = manager.findUnit(Integer.parseInt(comm.text));
		chara.x = comm.arg1;
		chara.y = comm.arg2;

		manager.repaint(false);
		GameMain.screen.copyFrame();
	}

	/**
	 * Lets the unit say the text, or shows it in the message box if there is no such unit.
	 * @param comm the command to run
	 */
	public final void speak(ScriptCommand comm){
		Unit chara = manager.findUnit(comm.arg1);
		if(chara != null)
		{
			chara.say(comm.text);
		}
		else showCommandText(comm);
	}

	/**
	 * Shows the command text in the message box.
	 * @param comm the command to run
	 */
	public final void showCommandText(ScriptCommand comm)
	{
		GameMain.dialog.typeText(GameMain.messageBox,comm.text);
	}

	/**
	 * Shows a message in the message box.
	 * @param str message text
	 */
	 public final void showMessage(String str)
	{
		GameMain.dialog.typeText(GameMain.messageBox,str);
	}

	/**
	 * Moves the unit and resets the popup timers.
	 * @param comm the command to run
	 */
	 public final void moveUnit(ScriptCommand comm){

		// Same precondition as placeUnit; afterwards all five popup timers are set to -1.
		Unit chara = manager.findUnit(Integer.parseInt(comm.text));
		chara.moveTo(comm.arg1,comm.arg2);

		for(int i=0;i<5;i++)
			Unit.popupTimer[i] = -1;
	}

	 /**
	  * Copies the unit's stats into its type's pool and releases the unit.
	  * @param comm the command to run
	  */
	  public final void removeUnit(ScriptCommand comm)
	{
		Unit chara = manager.findUnit(Integer.parseInt(comm.text));
		if(chara == null) return;

		// typeId 2 and 3 map to unitPool3 and unitPool2, the same order as nextLevel. Without a
		// pool the stats stay, but the unit is still released.
		int id = chara.typeId;
		if(id == 0 && GameManager.unitPool0 != null){
			Unit.copyStats(chara,GameManager.unitPool0);
		}else if(id == 1 && GameManager.unitPool1 != null){
			Unit.copyStats(chara,GameManager.unitPool1);
		}else if(id == 3 && GameManager.unitPool2 != null){
			Unit.copyStats(chara,GameManager.unitPool2);
		}else if(id == 2 && GameManager.unitPool3 != null){
			Unit.copyStats(chara,GameManager.unitPool3);
		}else if(id == 4 && GameManager.unitPool4 != null){
			Unit.copyStats(chara,GameManager.unitPool4);
		}
		chara.release();
	}

	 /**
	  * Changes the actor stats.
	  * @param comm the command to run
	  */
	  public final void modifyStat(ScriptCommand comm)
	{
		Unit chara = manager.findUnit(Integer.parseInt(comm.text));
		// The unit is looked up before this check, so unparsable text throws even for a negative
		// selector.
		if(comm.arg1 < 0) return;
		if(chara == null) return;

		// Selectors come in threes per stat: set, add, subtract; e.g. 7 adds arg2 to attack, 8
		// subtracts it. Setting hp or magic on team 3 also sets its maximum.
		if(comm.arg1 == 0){
			chara.hp = comm.arg2;
			if(chara.team == 3) chara.maxHp = chara.hp;
		}else if(comm.arg1 == 1){
			chara.hp += comm.arg2;
		}else if(comm.arg1 == 2){
			chara.hp -= comm.arg2;
		}else if(comm.arg1 == 3){
			chara.magic = comm.arg2;
			if(chara.team == 3) chara.maxMagic = chara.magic;
		}else if(comm.arg1 == 4){
			chara.magic += comm.arg2;
		}else if(comm.arg1 == 5){
			chara.magic -= comm.arg2;
		}else if(comm.arg1 == 6){
			chara.attack = comm.arg2;
		}else if(comm.arg1 == 7){
			chara.attack += comm.arg2;
		}else if(comm.arg1 == 8){
			chara.attack -= comm.arg2;
		}else if(comm.arg1 == 9){
			chara.defense = comm.arg2;
		}else if(comm.arg1 == 10){
			chara.defense += comm.arg2;
		}else if(comm.arg1 == 11){
			chara.defense -= comm.arg2;
		}else if(comm.arg1 == 12){
			chara.level = comm.arg2;
		}else if(comm.arg1 == 13){
			chara.level += comm.arg2;
		}else if(comm.arg1 == 14){
			chara.level -= comm.arg2;
		}else if(comm.arg1 == 15){
			chara.exp = comm.arg2;
		}else if(comm.arg1 == 16){
			chara.exp += comm.arg2;
		}else if(comm.arg1 == 17){
			chara.exp -= comm.arg2;
		}else if(comm.arg1 == 18){
			chara.moveRange = comm.arg2;
		}else if(comm.arg1 == 19){
			chara.moveRange += comm.arg2;
		}else if(comm.arg1 == 20){
			chara.moveRange -= comm.arg2;
		}else if(comm.arg1 == 21){
		}else if(comm.arg1 == 22){
			chara.goalSlot = comm.arg2;
		}else if(comm.arg1 == 23){
		}else if(comm.arg1 == 24){
		}else if(comm.arg1 == 25){
		}else if(comm.arg1 == 26){
			initStats(chara,comm.arg2);
		}else if(comm.arg1 == 27){
			chara.attackRange = comm.arg2;
		}else if(comm.arg1 == 28){
			equipWeapon(chara,comm.arg2);
		}else if(comm.arg1 == 29){
			equipArmor(chara,comm.arg2);
		}
	}

	 /**
	  * Sets the weapon slot and adds its attack bonus.
	  * @param chara target unit
	  * @param id 	weapon number
	  */
	 public final void equipWeapon(Unit chara,byte id)
	 {
		 // id must index itemValues; weapons and armor share that table.
		 chara.weaponSlot = id;
		 chara.attack += ConstantTables.itemValues[id];
	 }

	 /**
	  * Sets the armor slot and adds its defense bonus.
	  * @param chara target unit
	  * @param id 	armor number
	  */
	 public final void equipArmor(Unit chara,byte id)
	 {
		 chara.armorSlot = id;
		 chara.defense += ConstantTables.itemValues[id];
	 }
	 
	 /**
	  * Initializes the unit's stats from the given id.
	  * @param chara target unit
	  * @param id 	stats number
	  */
	 public final void initStats(Unit chara,int id)
	 {
		 chara.initStats(id);
	 }

	/**
	 * Dispatches to the handlers by opcode, then unlinks one-shot commands.
	 * @param comm command data
	 */
	 public final void dispatch(ScriptCommand comm)
	{

		// A negative opcode returns before the unlink step, so such a command is never removed.
		if(comm.opcode < 0) return;

		if(comm.opcode == 107){// move a unit
			moveUnit(comm);
		}else if(comm.opcode == 106){// place a unit
			placeUnit(comm);
		}else if(comm.opcode == 108){
		}else if(comm.opcode == 102){// unit speech
			speak(comm);
		}else if(comm.opcode == 103){// add a unit
			addUnit(comm);
		}else if(comm.opcode == 104){// keep a unit in its pool and remove it
			removeUnit(comm);
		}else if(comm.opcode == 105)
		{
			modifyStat(comm);
		}else if(comm.opcode == 118)
		{
			addSkill(comm);
		}else if(comm.opcode == 119)
		{
			removeSkill(comm);
		}else if(comm.opcode == 121)
		{
			placeSpirit(comm);
		}else if(comm.opcode == 122)
		{
			placeItem(comm);
		}else if(comm.opcode == 109){// jump the cursor
			jumpCursor(comm);
		}else if(comm.opcode == 110){// scroll the cursor step by step
			scrollCursor(comm);
		}else if(comm.opcode == 111){
		}else if(comm.opcode == 115){
			loadSlot(comm);
		}else if(comm.opcode == 112){
		}else if(comm.opcode == 113){
			setSlot(comm.arg1,comm.arg2,Integer.parseInt(comm.text));
		}else if(comm.opcode == 114){
		}else if(comm.opcode == 117){
			adjustItemCount(comm);
		}else if(comm.opcode == 120){
			stockItem(comm);
		}else if(comm.opcode == 116){// message box text
			showCommandText(comm);
		}else if(comm.opcode == 100){// end screen
			showGameOver(comm);
		}else if(comm.opcode == 101){// next level
			nextLevel(comm);
		}

		// Unsigned top byte of the key: below 50 marks a one-shot command removed after running;
		// 50 or more keeps it for later pushes. E.g. 0x0A000001 is removed, 0x32000001 stays.
		int keyGroup = comm.key >>> 24;
		if(keyGroup < 50)
			comm.unlink();
	}
	
	public final void placeSpirit(ScriptCommand comm)
	{
		GameManager.spiritX = comm.arg1;
		GameManager.spiritY = comm.arg2;
		GameManager.spiritKind = Integer.parseInt(comm.text);
	}

	public final void placeItem(ScriptCommand comm)
	{
		// Fills the first of five entries whose state is -1; when all five are taken the command
		// has no effect.
		for(int i=0;i<5;i++)
		{
			if(GameManager.itemIds[i] == -1)
			{
				GameManager.itemX[i] = comm.arg1;
				GameManager.itemY[i] = comm.arg2;
				GameManager.itemIds[i] = Integer.parseInt(comm.text);
				return;
			}
		}
	}
	/**
	 * Sets the flag selected by arg1.
	 * @param comm command data
	 */
	 public final void stockItem(ScriptCommand comm)
	{
		int idx =comm.arg1;
		GameMain.selectedFlags[idx] = true;
	}

	/**
	 * Handles an end screen.
	 * @param comm command data
	 */
	 public final void showGameOver(ScriptCommand comm)
	{
		// arg1 1 shows the ending and waits for a key; any other value shows the loss screen and
		// offers a reload.
		if(comm.arg1 == 1){
			GameMain.showCredits();

			GameMain.screen.fillBackground(0);
			GameScreen.currentGraphics.setColor(0xFFFFFF);
			GameScreen.currentGraphics.drawString("未完，待续……",30,50,0);
			GameMain.screen.flushFrame();
			GameMain.screen.waitForKey();

			GameMain.manager.releaseAll();

			GameManager.stopRequested = true;
			GameMain.exitRequested = true;
		}else{
			try {
				if(GameMain.auxImage == null)
					GameMain.auxImage = Image.createImage("/lose.png");
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			GameMain.screen.fillBackground(0);
			GameScreen.currentGraphics.setColor(0xFFFFFF);
			GameScreen.currentGraphics.drawString("游戏失败了，残念……",10,10,0);
			GameScreen.currentGraphics.drawImage(GameMain.auxImage,60,30,0);

			GameMain.screen.flushFrame();

			GameMain.manager.releaseAll();
			boolean result = GameMain.dialog.typeText(GameMain.messageBox,"是否从存档处继续游戏？",true);
			if(result){
				GameMain.loadGame(true);
			}else{
				GameManager.stopRequested = true;
				GameMain.exitRequested = true;
			}
		}
	}

	 /**
	  * Ends the level: restores the units, frees all but the first one
	  * and, if arg1 is 1, loads the script named by the text.
	  * @param comm command data
	  */
	  public final void nextLevel(ScriptCommand comm)
	{
		String newScriptString = comm.text;
		byte hasPresetScript = comm.arg1;

		GameManager.stopRequested = true;

		
		// The level advances and units are restored on every call, even when arg1 is not 1 and no
		// script follows.
		GameManager.level++;

		Unit chara = GameManager.unitList.nextUnit;
		while(chara!=null){
			// restoreFull runs first, then copyStats copies the unit into its type's pool, so each
			// present type's pool must be set.
			chara.restoreFull();
			if(chara.typeId == 0){
				Unit.copyStats(chara,GameManager.unitPool0);
			}else if(chara.typeId == 1){
				Unit.copyStats(chara,GameManager.unitPool1);
			}else if(chara.typeId == 3){
				Unit.copyStats(chara,GameManager.unitPool2);
			}else if(chara.typeId == 2){
				Unit.copyStats(chara,GameManager.unitPool3);
			}else if(chara.typeId == 4){
				Unit.copyStats(chara,GameManager.unitPool4);
			}
			chara = chara.nextUnit;
		}
		
		
		// The head unit stays; its link is cut before the rest are released. unitList must not be
		// null here.
		Unit temp = GameManager.unitList.nextUnit;
		GameManager.unitList.nextUnit = null;
		Unit freetemp = null;
		GameManager.map.release();
		while(temp!=null){
			freetemp = temp;
			temp = temp.nextUnit;
			freetemp.release();
		}
		if(hasPresetScript == 1){
			// clearAll runs first so the new commands do not join the old list and slots start at
			// zero.
			clearAll();
			loadScript("/"+newScriptString);
			
			GameScreen.stopMusic();
			GameMain.instance.runTown();

			if(GameManager.musicOn == true){
				GameScreen.stopMusic();
				GameScreen.playMusic(1);
			}
		}
	}

	 /**
	  * Puts arg2 into the first free skill slot of the unit.
	  * @param comm command data
	  */
	  public final void addSkill(ScriptCommand comm)
	{
		Unit chara = manager.findUnit(comm.arg1);
		if(chara == null) return;

		// -1 marks a free slot among ten; when all are taken the skill is dropped. The same id may
		// be added twice.
		for(int i=0;i<10;i++){
			if(chara.skills[i] == -1){
				chara.skills[i] = comm.arg2;
				return;
			}
		}
	}

	 /**
	  * Clears the first skill slot of the unit that holds arg2.
	  * @param comm command data
	  */
	  public final void removeSkill(ScriptCommand comm)
	{
		Unit chara = manager.findUnit(comm.arg1);
		if(chara == null) return;

		for(int i=0;i<10;i++){
			if(chara.skills[i] == comm.arg2){
				chara.skills[i] = -1;
				return;
			}
		}
	}

	 /**
	  * Adds arg1 to the item count selected by arg2, kept within 0 to 100.
	  * @param comm command data
	  */
	  public final void adjustItemCount(ScriptCommand comm)
	{
		byte itemId = comm.arg2;
		byte delta = comm.arg1;
		// arg1 is a signed delta and arg2 the index; the result is clamped, e.g. 95 + 10 gives 100
		// and 3 - 5 gives 0.
		Unit.itemCounts[itemId] += delta;

		if(Unit.itemCounts[itemId] > 100) Unit.itemCounts[itemId] = 100;
		if(Unit.itemCounts[itemId] < 0) Unit.itemCounts[itemId] = 0;
	}

	/**
	 * Puts the map cursor on the given cell and centers the view on it.
	 * @param comm command data
	 */
	 public final void jumpCursor(ScriptCommand comm)
	{
		GameManager.map.cursorX = comm.arg1;
		GameManager.map.cursorY = comm.arg2;
		// The view's top-left sits three cells up and left of the cursor, e.g. cursor (10,8) gives
		// view (7,5) before clampView.
		GameManager.map.viewX = comm.arg1-3;
		GameManager.map.viewY = comm.arg2-3;
		GameManager.map.clampView();

		manager.repaint(false);
		GameMain.screen.flushFrame();
	}
    /**
     * Scrolls the view to the given cell.
     * @param x target column
     * @param y target row
     */
    public final void scrollCursorTo(int x,int y)
   {
       // x and y are narrowed to bytes, so values above 127 wrap negative, e.g. 130 becomes -126.
       ScriptCommand comm = new ScriptCommand(0,(byte)0,(byte)x,(byte)y,null);
	    scrollCursor(comm);
   }

    /**
	 * Scrolls the view one cell per frame until it reaches the target cell.
	 * @param comm command data
	 */
	 public final void scrollCursor(ScriptCommand comm)
	{
		int tox = comm.arg1-3;
		int toy = comm.arg2-3;

		if(tox < 0) tox = 0;
		if(toy < 0) toy = 0;

		// One step per frame, horizontal first, for the Manhattan distance: from view (0,0) to
		// cell (6,5) the target is (3,2), giving three steps right then two down.
		int dist = GameMain.abs(GameManager.map.viewX-tox)
		+ GameMain.abs(GameManager.map.viewY-toy);
		for(int i=0;i<dist;i++){
			GameScreen.resetFrameTimer();
			if(tox > GameManager.map.viewX){
				GameManager.map.scrollView(1,0);
			}else if(tox < GameManager.map.viewX){
				GameManager.map.scrollView(-1,0);
			}else if(toy > GameManager.map.viewY){
				GameManager.map.scrollView(0,1);
			}else if(toy < GameManager.map.viewY){
				GameManager.map.scrollView(0,-1);
			}

			// The cursor jumps to the target cell, clamped to the map, while the view scrolls.
			GameManager.map.cursorX = comm.arg1;
			GameManager.map.cursorY = comm.arg2;
			if(GameManager.map.cursorX < 0) GameManager.map.cursorX = 0;
			if(GameManager.map.cursorY < 0) GameManager.map.cursorY = 0;
			if(GameManager.map.cursorX > GameManager.map.width-1) GameManager.map.cursorX = GameManager.map.width-1;
			if(GameManager.map.cursorY > GameManager.map.height-1) GameManager.map.cursorY = GameManager.map.height-1;

			manager.repaint(true);
			GameMain.screen.flushFrame();
			GameScreen.sleepUntilFrame(GameManager.frameDelay);
		}

		GameScreen.resetFrameTimer();
		GameScreen.sleepUntilFrame(500);
	}

	/**
	 * Stores a position in a slot.
	 * @param id slot index
	 * @param x stored x
	 * @param y stored y
	 */
	 public final void setSlot(int id,int x,int y)
	 {
		if(id < 0) return;
		slotX[id] = x;
		slotY[id] = y;
	 }

	/**
	 * Stores the unit's position and id in the slot given by arg1.
	 * @param comm command data
	 */
	 public final void loadSlot(ScriptCommand comm)
	{
		// Also records the unit id so runCommands refreshes this slot from that unit on later
		// runs. The unit must exist.
		Unit chara = manager.findUnit(Integer.parseInt(comm.text));
		slotX[comm.arg1] = chara.x;
		slotY[comm.arg1] = chara.y;
		slotUnitIds[comm.arg1] = (byte)Integer.parseInt(comm.text);
	}

	/**
	 * Reads a script and appends its commands to the command list.
	 * @param fileName resource name to load
	 */
	 public final void loadScript(String fileName)
	{
		System.out.println("ScriptRunner LoadScript:" + fileName);
		DataInputStream dis = null;
		String str;
		int key = 0;

		try {
			dis = new DataInputStream(fileName.getClass().getResourceAsStream(fileName));

			int ch;
			ch=0;
			// A marker byte: 253 ends the script; 254 precedes a big-endian int key for every
			// later command until the next 254. Any other marker starts a command: opcode, arg1,
			// arg2, a 16-bit text length, then UTF-8 text. Commands before any 254 get key 0.
			while(ch!=253){// 253=end of the script
				ch = (dis.readByte())&0xFF;

				if(ch == 253){
					break;
				}else if(ch == 254){// 254=key of the following commands
					key = dis.readInt();
				}else{
					byte opcode = dis.readByte();
					byte arg1 = dis.readByte();
					byte arg2 = dis.readByte();
					// A negative length throws; like a missing resource or early end of data, it
					// is caught and keeps the commands already appended.
					short length = (dis.readShort());// text length
					byte[] bytebuffer = new byte[length];
					for(int i=0;i<length;i++) bytebuffer[i] = dis.readByte();
					str = new String(bytebuffer,"UTF-8");
					bytebuffer = null;

					ScriptCommand temp = new ScriptCommand(key,opcode,arg1,arg2,str);
					ScriptCommand tail = commands;
					commands.opcode++;
					while(tail.next != null)
						tail = tail.next;
					tail.next = temp;
					temp.prev = tail;
				}
			}

			dis.close();
			dis = null;
		} catch (Exception ex) {
			ex.printStackTrace();
			try {
				if(dis != null) dis.close();
			} catch (Exception closeEx) {
			}
		}
	}
}
