/*
 * Drives the game from run: logo, music prompt and intro, then a title menu leading into
 * runGameLoop, one battle level per pass. Each level in startBattle repeats a cursor-driven player
 * turn, an AI phase for side-3 units and an AI enemy phase. Skills pass through runBattle for the
 * close-up and then through applyAttack or applyAreaAttack, which change hp, experience and tiles.
 * runTown runs the shops, and saveGame and loadGame keep progress in a record store. Methods share
 * state through static fields here and in GameData, Unit and GameScreen, such as exitRequested,
 * GameData.stopRequested and each unit's acted flag.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class BattleGame implements Runnable
{
    /**
     * The canvas every method draws through. The constructor creates it at 176x208 and makes it
     * current, and run later shrinks it to 168x168 at offset 4,20, the area the battle and shop
     * coordinates are laid out for.
     */
    public static GameScreen screen;

    public static GameData gameData = null;
    /**
     * Shows menus and dialogs; select returns the value stored with the chosen item, and the
     * callers here read -1 as the player backing out.
     */
    public static MenuManager menuManager = null;
    /**
     * Dialog box for confirmations and notices, built in run from "dlg.dlg"; where callers need an
     * answer, showDialog with this box returns the player's yes or no.
     */
    public static Menu messageBox = null;
    public static Menu mainMenu = null;
    /**
     * Shared by every shop method, each of which sets its count and items before selecting, so
     * none relies on what another left in it; created on first use at 81,21 with size 80x80.
     */
    public static Menu shopMenu = null;
    /**
     * Six-entry in-battle menu, created on first use by openActionMenu, which rewrites its entries
     * each time it is shown so the music label matches GameData.musicOn.
     */
    public static Menu battleMenu = null;
    /**
     * Title background; the title loop loads it only when it is null, and runGameLoop sets it to
     * null before each level, so the title reloads it on return.
     */
    public static Image coverImage = null;
    public static Image spareImage = null;
    /**
     * Town background and the four shop pictures, indexed 0 to 3 in the same order as the town
     * cursor; set by loadCityResources and cleared by releaseCityResources.
     */
    public static Image cityBgImage = null;
    public static Image[] cityShopImages = null;
    /**
     * Town panel frames: drawShopScreen switches this sprite between animations 0 to 4, one per
     * panel, before drawing each panel.
     */
    public static Sprite townDialog = null;
    /**
     * Set when the player leaves a battle through the menu or declines payment; runPlayerTurn,
     * startBattle and runGameLoop each return on it in turn, and the title loop clears it at the
     * start of every pass.
     */
    public static boolean exitRequested = false;
    /**
     * Skill effect animation shared by commandUnit and runEnemyPhase; each sets it to
     * GameTables.effectAnims[skill] and plays it over the target tile until it reports finished.
     */
    public static Sprite effectSprite = new Sprite( "effect_bf" );
    public static BattleGame instance = null;
    /**
     * One flag per item id, 77 ids in all, cleared whenever the town opens; buyItems offers only
     * flagged ids, 0 to 17 for the item shop and 19 to 76 for the other shop.
     */
    public static boolean[] itemSelected = new boolean[77];
    /**
     * Strip of name images; playMapTransition cuts 47x12 regions from it at the vertical offset it
     * receives as text2y or text3y.
     */
    static Image fontImage = null;
    /**
     * Pools of loading messages shown by clearBattleAssets and loadBattleAssets; each pick uses
     * GameScreen.randomInt(0, 2), so every pool keeps three entries.
     */
    public static String[] unloadTexts = { "解除民兵的武装...", "卸载不必要的装备...", "对怪物进行分析..." };
    public static String[] animLoadTexts = { "正在装载人物动作...", "动作的组成中...", "组成各种着式..." };
    public static String[] mapLoadTexts = { "装载进行时...", "正在创建地图..", "了解地图分布..." };
    public static String[] shadowTexts = { "恢复阴影效果...", "产生一个阴影...", "需要更多的阴影..." };
    /**
     * Passed to Graphics.setColor in drawHighlight; MIDP ignores the top byte of that argument, so
     * the stripes come out opaque in the low 24 bits of this value.
     */
    public static int highlightColor = 0x400009FC;
    /**
     * Highest level playable without a new payment. checkPaymentPrompt compares it with
     * GameData.level and adds 2 after a confirmed payment: starting from 1, level 2 prompts, the
     * flag becomes 3, and the next prompt comes at level 4. It persists as the one-byte record of
     * "YBTX_SMS".
     */
    public static byte smsLevel = 1;

    /**
     * The screen must exist before GameData and MenuManager, which both receive it; the instance
     * field is filled last, once the object is ready.
     */
    public BattleGame( final Display display )
    {
        BattleGame.screen = GameScreen.create( 176, 208, 0, 0 );
        display.setCurrent( BattleGame.screen );
        BattleGame.gameData = new GameData( BattleGame.screen );
        BattleGame.menuManager = new MenuManager( BattleGame.screen );
        BattleGame.instance = this;
    }

    /**
     * Plays the opening cutscene: three portrait introductions by playMapTransition, each followed
     * by a skill demonstration, then a fade to white. Cancel during a transition, or a true result
     * from playIntroWithSprites, releases what is loaded and ends the cutscene early. The
     * background sprite bf_bg1 serves all three demos and is released only on those exit paths or
     * at the end. An exception is printed and the rest of the cutscene is skipped.
     */
    public final void loadBattleScene()
    {
        if( GameData.musicOn )
        {
            GameScreen.playMusic( 0 );
        }
        try
        {
            BattleGame.fontImage = Image.createImage( "/fnames.png" );
            final Sprite sprite = new Sprite( "bf_bg1" );
            // Two 60x60 canvases for the pair of head portraits; each is filled black first, so
            // the top-left pixel that playMapTransition takes as background is black wherever the
            // head image leaves it uncovered.
            final Image img2 = Image.createImage( 60, 60 );
            final Image img3 = Image.createImage( 60, 60 );
            final Graphics g2 = img2.getGraphics();
            final Graphics g3 = img3.getGraphics();
            g2.setColor( 0 );
            g2.fillRect( 0, 0, 60, 60 );
            g3.setColor( 0 );
            g3.fillRect( 0, 0, 60, 60 );
            final int[] pixels2 = new int[3600];
            final int[] pixels3 = new int[3600];
            g2.setColor( 0 );
            g2.fillRect( 0, 0, 60, 60 );
            g3.setColor( 0 );
            g3.fillRect( 0, 0, 60, 60 );
            g2.drawImage( Image.createImage( "/chihanfeng_head.png" ), 0, 0, 0 );
            g3.drawImage( Image.createImage( "/aimi_head.png" ), 0, 0, 0 );
            // The two numbers are the vertical offsets in fontImage of the name strips for this
            // pair.
            if( this.playMapTransition( pixels2, pixels3, img2, img3, 48, 12 ) )
            {
                sprite.release();
                pauseBriefly();
                return;
            }
            // The demo sprites are created only after the transition, so a skipped cutscene never
            // loads them; this one is skill 5's effect, whose second resource name comes from
            // GameTables.skillIds.
            final Sprite qiranSkillSprite = new Sprite( "skill_5", "skill_" + GameTables.skillIds[5] );
            final Sprite hanfengSprite = new Sprite( "fighter_0" );
            final Sprite aimiSprite = new Sprite( "fighter_18" );
            // Fighter 0 plays the caster on the right at 126,142 and fighter 18 the target on the
            // left at 50,106, with a blue flash because the skill index is 5.
            if( this.playIntroWithSprites( hanfengSprite, aimiSprite, sprite, qiranSkillSprite, 5 ) )
            {
                hanfengSprite.release();
                aimiSprite.release();
                sprite.release();
                qiranSkillSprite.release();
                pauseBriefly();
                return;
            }
            // The fighters and effect are freed before the next pair, but the background sprite
            // stays loaded for the following demos.
            hanfengSprite.release();
            aimiSprite.release();
            qiranSkillSprite.release();
            pauseBriefly();
            // The canvases are cleared to black again so the previous heads do not show under the
            // new ones.
            g2.setColor( 0 );
            g2.fillRect( 0, 0, 60, 60 );
            g3.setColor( 0 );
            g3.fillRect( 0, 0, 60, 60 );
            g2.drawImage( Image.createImage( "/lver_head.png" ), 0, 0, 0 );
            g3.drawImage( Image.createImage( "/daqingshan_head.png" ), 0, 0, 0 );
            img2.getRGB( pixels2, 0, 60, 0, 0, 60, 60 );
            img3.getRGB( pixels3, 0, 60, 0, 0, 60, 60 );
            if( this.playMapTransition( pixels2, pixels3, img2, img3, 24, 0 ) )
            {
                sprite.release();
                System.gc();
                return;
            }
            // Second demo: skill 10, which flashes green and shakes only by offsets from -2 to 0.
            final Sprite skill10Sprite = new Sprite( "skill_10", "skill_" + GameTables.skillIds[10] );
            final Sprite lverSprite = new Sprite( "fighter_1" );
            final Sprite daqingshanSprite = new Sprite( "fighter_15" );
            if( this.playIntroWithSprites( lverSprite, daqingshanSprite, sprite, skill10Sprite, 10 ) )
            {
                lverSprite.release();
                daqingshanSprite.release();
                sprite.release();
                skill10Sprite.release();
                pauseBriefly();
                return;
            }
            lverSprite.release();
            daqingshanSprite.release();
            skill10Sprite.release();
            pauseBriefly();
            g2.setColor( 0 );
            g2.fillRect( 0, 0, 60, 60 );
            g3.setColor( 0 );
            g3.fillRect( 0, 0, 60, 60 );
            g2.drawImage( Image.createImage( "/sharuo_head.png" ), 0, 0, 0 );
            g3.drawImage( Image.createImage( "/yushang_head.png" ), 0, 0, 0 );
            img2.getRGB( pixels2, 0, 60, 0, 0, 60, 60 );
            img3.getRGB( pixels3, 0, 60, 0, 0, 60, 60 );
            if( this.playMapTransition( pixels2, pixels3, img2, img3, 36, 60 ) )
            {
                sprite.release();
                System.gc();
                return;
            }
            // Third demo, written out inline rather than through playIntroWithSprites: idle
            // frames, the cast until it finishes, then exactly 50 frames of red flashing with the
            // effect, and no final reaction stage.
            final Sprite aimiSkill26Sprite = new Sprite( "skill_26", "skill_" + GameTables.skillIds[26] );
            final Sprite aimiSprite2 = new Sprite( "fighter_2" );
            final Sprite daqingshanSprite2 = new Sprite( "fighter_11" );
            aimiSprite2.setAnim( 0, true );
            daqingshanSprite2.setAnim( 0, true );
            for( int i = 0; i < 10; ++i )
            {
                GameScreen.beginFrame();
                BattleGame.screen.clear( 0 );
                sprite.draw( GameScreen.graphics, 88, 107 );
                aimiSprite2.draw( GameScreen.graphics, 126, 142 );
                daqingshanSprite2.draw( GameScreen.graphics, 50, 106 );
                BattleGame.screen.endDraw();
                aimiSprite2.update();
                daqingshanSprite2.update();
                GameScreen.delay( GameData.frameDelay );
            }
            aimiSkill26Sprite.setAnim( 0, true );
            aimiSprite2.setAnim( 2, true );
            // Runs until the casting animation reports finished, so the animation's own length
            // decides how long this stage lasts.
            while( !aimiSprite2.finished )
            {
                GameScreen.beginFrame();
                BattleGame.screen.clear( 0 );
                sprite.draw( GameScreen.graphics, 88, 107 );
                aimiSprite2.draw( GameScreen.graphics, 126, 142 );
                daqingshanSprite2.draw( GameScreen.graphics, 50, 106 );
                BattleGame.screen.endDraw();
                aimiSprite2.update();
                daqingshanSprite2.update();
                GameScreen.delay( GameData.frameDelay );
            }
            aimiSprite2.setAnim( 3, true );
            for( int i = 0; i < 50; ++i )
            {
                GameScreen.beginFrame();
                // tint fills the frame with a random red level instead of clearing it, and shake
                // takes the place of endDraw, with offsets of -1 to 1 across and -2 to 2 down.
                BattleGame.screen.tint( GameScreen.randomInt( 0, 255 ), 0, 0 );
                sprite.draw( GameScreen.graphics, 88, 107 );
                daqingshanSprite2.draw( GameScreen.graphics, 50, 106 );
                aimiSkill26Sprite.draw( GameScreen.graphics, 126, 142 );
                aimiSprite2.draw( GameScreen.graphics, 126, 142 );
                BattleGame.screen.shake( GameScreen.randomInt( -1, 1 ), GameScreen.randomInt( -2, 2 ) );
                aimiSprite2.update();
                daqingshanSprite2.update();
                aimiSkill26Sprite.update();
                GameScreen.delay( GameData.frameDelay );
            }
            // The offset left by the last shake is undone before the fade is drawn.
            BattleGame.screen.resetShake();
            BattleGame.screen.beginDraw();
            aimiSprite2.release();
            daqingshanSprite2.release();
            aimiSkill26Sprite.release();
            sprite.release();
            pauseBriefly();
            // A row-major buffer covering the area in white at alpha 0x33, about 20% opacity,
            // drawn with processAlpha on so it blends over the frame each time; the twentieth pass
            // (i = 19) ends with an opaque white fill.
            final int[] rgb = new int[176 * 220];
            for( int i = 0; i < rgb.length; ++i )
            {
                rgb[i] = 0x33FFFFFF;
            }
            for( int i = 0; i < 20; ++i )
            {
                GameScreen.beginFrame();
                GameScreen.graphics.drawRGB( rgb, 0, 176, 0, 0, 176, 220, true );
                if( i > 18 )
                {
                    GameScreen.graphics.setColor( 16777215 );
                    GameScreen.graphics.fillRect( 0, 0, 176, 220 );
                }
                BattleGame.screen.endDraw();
                BattleGame.screen.resetShake();
                BattleGame.screen.beginDraw();
                GameScreen.delay( 50 );
            }
            pauseBriefly();
        }
        catch( final Exception exception2 )
        {
            exception2.printStackTrace();
        }
    }

    /**
     * Plays one skill demonstration in four stages: ten idle frames, the hero's animation 2 until
     * it finishes, the hero's animation 3 while skillEffect plays to its end with a flash and
     * shake chosen by skillIndex, then ten frames of hero animation 4 against enemy animation 5.
     * Background, hero and enemy sit at fixed points 88,107, 126,142 and 50,106. The caller owns
     * the sprites and releases them; the method returns false.
     */
    private boolean playIntroWithSprites(final Sprite hero, final Sprite enemy, final Sprite background, final Sprite skillEffect, final int skillIndex)
    {
        hero.setAnim( 0, true );
        enemy.setAnim( 0, true );
        for( int frame = 0; frame < 10; ++frame )
        {
            GameScreen.beginFrame();
            BattleGame.screen.clear( 0 );
            background.draw( GameScreen.graphics, 88, 107 );
            hero.draw( GameScreen.graphics, 126, 142 );
            enemy.draw( GameScreen.graphics, 50, 106 );
            BattleGame.screen.endDraw();
            hero.update();
            enemy.update();
            GameScreen.delay( GameData.frameDelay );
        }

        skillEffect.setAnim( 0, true );
        hero.setAnim( 2, true );
        while( !hero.finished )
        {
            GameScreen.beginFrame();
            BattleGame.screen.clear( 0 );
            background.draw( GameScreen.graphics, 88, 107 );
            hero.draw( GameScreen.graphics, 126, 142 );
            enemy.draw( GameScreen.graphics, 50, 106 );
            BattleGame.screen.endDraw();
            hero.update();
            enemy.update();
            GameScreen.delay( GameData.frameDelay );
        }
        hero.setAnim( 3, true );
        while( !skillEffect.finished )
        {
            GameScreen.beginFrame();
            // Skill 26 flashes red, 5 blue and 10 green, each at a random level from 0 to 255 per
            // frame; any other index gets a plain black clear.
            if( skillIndex == 26 )
            {
                BattleGame.screen.tint( GameScreen.randomInt( 0, 255 ), 0, 0 );
            }
            else if( skillIndex == 5 )
            {
                BattleGame.screen.tint( 0, 0, GameScreen.randomInt( 0, 255 ) );
            }
            else if( skillIndex == 10 )
            {
                BattleGame.screen.tint( 0, GameScreen.randomInt( 0, 255 ), 0 );
            }
            else
            {
                BattleGame.screen.clear( 0 );
            }
            background.draw( GameScreen.graphics, 88, 107 );
            enemy.draw( GameScreen.graphics, 50, 106 );
            // The effect is drawn at the hero's position before the hero, so the caster stays on
            // top of it.
            skillEffect.draw( GameScreen.graphics, 126, 142 );
            hero.draw( GameScreen.graphics, 126, 142 );
            // The three flashing skills present the frame through shake with their own offset
            // ranges; any other skill presents with a plain endDraw.
            if( skillIndex == 26 )
            {
                BattleGame.screen.shake( GameScreen.randomInt( -2, 2 ), GameScreen.randomInt( -1, 1 ) );
            }
            else if( skillIndex == 5 )
            {
                BattleGame.screen.shake( GameScreen.randomInt( -1, 1 ), GameScreen.randomInt( -2, 2 ) );
            }
            else if( skillIndex == 10 )
            {
                BattleGame.screen.shake( GameScreen.randomInt( -2, 0 ), GameScreen.randomInt( -2, 0 ) );
            }
            else
            {
                BattleGame.screen.endDraw();
            }
            hero.update();
            enemy.update();
            skillEffect.update();
            GameScreen.delay( GameData.frameDelay );
        }

        hero.setAnim( 4, true );
        enemy.setAnim( 5, true );
        for( int frame = 0; frame < 10; ++frame )
        {
            GameScreen.beginFrame();
            BattleGame.screen.clear( 0 );
            background.draw( GameScreen.graphics, 88, 107 );
            hero.draw( GameScreen.graphics, 126, 142 );
            enemy.draw( GameScreen.graphics, 50, 106 );
            BattleGame.screen.endDraw();
            hero.update();
            enemy.update();
            // If animation 4 ends within these ten frames, the hero drops back to idle animation 0
            // for the frames that remain.
            if( hero.finished )
            {
                hero.setAnim( 0, true );
            }
            GameScreen.delay( GameData.frameDelay );
        }
        return false;
    }

    /**
     * Introduces two portraits in four phases of 50 ms frames, returning true as soon as cancel is
     * seen and false after the last phase. Phase one slides the first portrait in from the left as
     * a white silhouette, with a growing line at y 72 and its name strip; phase two does the same
     * for the second portrait from the right at y 104. Phase three redraws both in colour at half
     * opacity, and phase four lays half-transparent black over both spots and two more. Both pixel
     * arrays are refilled from the images here and overwritten along the way.
     */
    private boolean playMapTransition(final int[] pixels2, final int[] pixels3, final Image img2, final Image img3, final int text2y, final int text3y)
    {
        img2.getRGB( pixels2, 0, 60, 0, 0, 60, 60 );
        img3.getRGB( pixels3, 0, 60, 0, 0, 60, 60 );
        // Builds the silhouettes: each pixel that differs from its array's first, top-left pixel
        // becomes -1, opaque white, and pixels equal to it keep the background colour. On the
        // black-filled canvases the head turns white and the rest stays black.
        for( int index2 = 0; index2 < 3600; ++index2 )
        {
            if( pixels2[index2] != pixels2[0] )
            {
                pixels2[index2] = -1;
            }
            if( pixels3[index2] != pixels3[0] )
            {
                pixels3[index2] = -1;
            }
        }
        BattleGame.screen.clear( 0 );
        BattleGame.screen.beginDraw();
        for( int index3 = 0; index3 < 20; ++index3 )
        {
            GameScreen.readInput();
            GameScreen.beginFrame();
            // x = -60 + 8 * index3 runs from -60, wholly off the left edge, to 92 on the last
            // frame; the name strip moves in step from x -117 to 35.
            this.drawPixelsAt( pixels2, -60 + index3 * 8, 12, 60, 60 );
            GameScreen.graphics.setColor( 16777215 );
            GameScreen.graphics.drawLine( 0, 72, index3 * 8, 72 );
            GameScreen.graphics.drawRegion( BattleGame.fontImage, 0, text2y, 47, 12, 0, index3 * 8 - 117, 55, 0 );
            BattleGame.screen.endDraw();
            BattleGame.screen.beginDraw();
            GameScreen.delay( 50 );
            if( GameScreen.isCancelPressed() )
            {
                return true;
            }
        }
        // After the loop the portrait and strip are redrawn at their resting places, x 100 and 43,
        // with the line at its full length of 160.
        this.drawPixelsAt( pixels2, 100, 12, 60, 60 );
        GameScreen.graphics.setColor( 16777215 );
        GameScreen.graphics.drawLine( 0, 72, 160, 72 );
        GameScreen.graphics.drawRegion( BattleGame.fontImage, 0, text2y, 47, 12, 0, 43, 55, 0 );
        BattleGame.screen.beginDraw();
        for( int index4 = 0; index4 < 20; ++index4 )
        {
            GameScreen.readInput();
            GameScreen.beginFrame();
            // The second portrait moves left from x 176 to 24 and its strip from 246 to 94; after
            // the loop they rest at 16 and 86.
            this.drawPixelsAt( pixels3, 176 - index4 * 8, 104, 60, 60 );
            GameScreen.graphics.setColor( 16777215 );
            GameScreen.graphics.drawLine( 176, 164, 176 - index4 * 8, 164 );
            GameScreen.graphics.drawRegion( BattleGame.fontImage, 0, text3y, 47, 12, 0, 186 - index4 * 8 + 60, 147, 0 );
            BattleGame.screen.endDraw();
            BattleGame.screen.beginDraw();
            GameScreen.delay( 50 );
            if( GameScreen.isCancelPressed() )
            {
                return true;
            }
        }
        this.drawPixelsAt( pixels3, 16, 104, 60, 60 );
        GameScreen.graphics.setColor( 16777215 );
        GameScreen.graphics.drawLine( 176, 164, 16, 164 );
        GameScreen.graphics.drawRegion( BattleGame.fontImage, 0, text3y, 47, 12, 0, 86, 147, 0 );
        BattleGame.screen.beginDraw();
        // Re-reading the images discards the silhouettes; the loop below keeps each pixel's low 24
        // colour bits and forces alpha 0x80, about half opacity, for blending over the white
        // shapes.
        img2.getRGB( pixels2, 0, 60, 0, 0, 60, 60 );
        img3.getRGB( pixels3, 0, 60, 0, 0, 60, 60 );
        for( int index5 = 0; index5 < 3600; ++index5 )
        {
            pixels2[index5] = ( ( 0xFFFFFF & pixels2[index5 ] ) | 0x80000000 );
            pixels3[index5] = ( ( 0xFFFFFF & pixels3[index5 ] ) | 0x80000000 );
        }
        for( int index6 = 0; index6 < 20; ++index6 )
        {
            GameScreen.readInput();
            GameScreen.beginFrame();
            this.drawPixelsAt( pixels2, 100, 12, 60, 60 );
            this.drawPixelsAt( pixels3, 16, 104, 60, 60 );
            GameScreen.graphics.setColor( 16777215 );
            GameScreen.graphics.drawLine( 0, 72, 160, 72 );
            GameScreen.graphics.drawLine( 12, 164, 176, 164 );
            BattleGame.screen.endDraw();
            BattleGame.screen.resetShake();
            BattleGame.screen.beginDraw();
            GameScreen.delay( 50 );
            if( GameScreen.isCancelPressed() )
            {
                return true;
            }
        }
        for( int index7 = 0; index7 < 3600; ++index7 )
        {
            // Integer.MIN_VALUE is 0x80000000, black at half opacity; the same array is stamped
            // over both portrait spots and two extra spots at 40,12 and 75,104, and the lines are
            // redrawn in black.
            pixels2[index7] = Integer.MIN_VALUE;
        }
        for( int index8 = 0; index8 < 15; ++index8 )
        {
            GameScreen.readInput();
            GameScreen.beginFrame();
            this.drawPixelsAt( pixels2, 100, 12, 60, 60 );
            this.drawPixelsAt( pixels2, 16, 104, 60, 60 );
            this.drawPixelsAt( pixels2, 40, 12, 60, 60 );
            this.drawPixelsAt( pixels2, 75, 104, 60, 60 );
            GameScreen.graphics.setColor( 0 );
            GameScreen.graphics.drawLine( 0, 72, 160, 72 );
            GameScreen.graphics.drawLine( 12, 164, 176, 164 );
            BattleGame.screen.endDraw();
            BattleGame.screen.resetShake();
            BattleGame.screen.beginDraw();
            GameScreen.delay( 50 );
            if( GameScreen.isCancelPressed() )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws a width x height block of ARGB pixels with alpha blending; the scan length equals
     * width, so pixels must hold at least width * height entries from offset 0, which is 3600 for
     * the 60x60 portraits.
     */
    public final void drawPixelsAt(final int[] pixels, final int x, final int y, final int width, final int height)
    {
        GameScreen.graphics.drawRGB( pixels, 0, width, x, y, width, height, true );
    }

    /**
     * Shows the credit text in a new bordered dialog at 4,54 sized 160x80, built afresh on every
     * call.
     */
    public static final void showCopyright()
    {
        final Menu dlg = new Menu( 4, 54, 160, 80, 16777215, 11184810, 0, 0 );
        BattleGame.menuManager.showDialog( dlg, "  《佣兵天下－冰雪友情》版权所有：示例游戏工作室。" );
    }

    /**
     * Thread entry point: logo, music question, intro cutscene, screen resize and dialog setup,
     * then the title loop until GameData.quit is set or the exit entry is chosen, after which the
     * MIDlet is destroyed through YBTX.instance.
     */
    public final void run()
    {
        pauseBriefly();
        screen.clear( 0 );
        showLogo();
        // musicOn takes the negation of askYesNo's result for the prompt drawn over the whole
        // screen.
        GameData.musicOn = !BattleGame.screen.askYesNo( 0, 0, GameScreen.width, GameScreen.height, 0, "|||||     是否开启音乐？|_<是>否" );
        loadBattleScene();
        pauseBriefly();
        // From here on drawing is confined to a 168x168 area at offset 4,20; the 168-wide HUD and
        // banner and the seven-tile map view (7 * 24 = 168) are laid out for it.
        screen.setSize( 168, 168 );
        screen.setOffset( 4, 20 );
        pauseBriefly();
        new Menu( "dlg.dlg", 1, 3 );
        // messageBox must exist before any battle or shop code runs, since those use it for every
        // confirmation.
        BattleGame.messageBox = new Menu( "dlg.dlg", 0, 0 );
        while( !GameData.quit )
        {
            // Each pass of the title loop stops music, drops GameScreen's cached frame and clears
            // exitRequested, so a quit that ended the previous game does not end the next one at
            // once.
            GameScreen.beginFrame();
            GameScreen.stopMusic();
            GameScreen.cachedFrame = null;
            BattleGame.exitRequested = false;
            try
            {
                // Loaded only when missing: runGameLoop nulls it before each level, so returning
                // to the title reloads it here.
                if( BattleGame.coverImage == null )
                {
                    BattleGame.coverImage = Image.createImage( "/cover1.png" );
                }
            }
            catch( final Exception e )
            {
                e.printStackTrace();
            }
            GameScreen.graphics.drawImage( BattleGame.coverImage, -4, -16, 0 );
            BattleGame.screen.beginDraw();
            BattleGame.screen.endDraw();
            if( BattleGame.mainMenu == null )
            {
                BattleGame.mainMenu = new Menu( 45, 45, 80, 110, 15790290, 15777873, 1, 4 );
            }
            BattleGame.mainMenu.setCount( 5 );
            BattleGame.mainMenu.setItem( 0, "  新的历程", 0 );
            BattleGame.mainMenu.setItem( 1, "  继续冒险", 1 );
            BattleGame.mainMenu.setItem( 2, "  佣兵手册", 2 );
            BattleGame.mainMenu.setItem( 3, "  公司介绍", 3 );
            BattleGame.mainMenu.setItem( 4, "  退出游戏", 4 );
            // The returned value is the one given to setItem; 4 leaves the loop and with it the
            // program.
            final int key = BattleGame.menuManager.select( BattleGame.mainMenu, 2, 0 );
            if( key == 4 )
            {
                break;
            }
            if( key == 0 )
            {
                // Both start paths reset the game data first; passing true to runGameLoop makes
                // its first level read the saved progress, while a new game starts at whatever
                // GameData.level reset leaves.
                gameData.reset();
                this.runGameLoop( false );
            }
            else if( key == 1 )
            {
                gameData.reset();
                this.runGameLoop( true );
            }
            else if( key == 2 )
            {
                // The help pages are shown one after another in the same box; an exception stops
                // the remaining pages and is printed.
                try
                {
                    final Menu dlg = new Menu( 4, 54, 160, 80, 16777215, 11184810, 0, 0 );
                    BattleGame.menuManager.showDialog( dlg, "  本游戏是一款根据网络小说《佣兵天下》改编的战棋游戏。" );
                    BattleGame.menuManager.showDialog( dlg, "玩家可操纵艾米，大青山等耳熟能详的风云人物在充满梦幻色彩的未知游戏世界中冒险。" );
                    BattleGame.menuManager.showDialog( dlg, "玩家将看到英雄们在自己手中慢慢成长，创造着一个又一个不败的神话，情节感人至深，跌宕起伏。" );
                    BattleGame.menuManager.showDialog( dlg, "随着英雄们的冒险，危机接踵而来，一个个迷团渐渐揭开，这一切都成为诗人们永远吟唱的篇章。" );
                    BattleGame.menuManager.showDialog( dlg, "  按键说明：游戏键/2：上;游戏键/8：下;游戏键/4：左;游戏键/6：右;游戏键/5：确认;" );
                    BattleGame.menuManager.showDialog( dlg, "右键：菜单;左键：返回;右键：菜单中确认; " );
                    BattleGame.menuManager.showDialog( dlg, "内容说明：攻击：对指定目标施展普通攻击。" );
                    BattleGame.menuManager.showDialog( dlg, "技能：对指定目标施展技能攻击。绿儿养成：喂养绿儿或者训练绿儿。" );
                    BattleGame.menuManager.showDialog( dlg, "道具：使用道具可以恢复生命以及魔力。装备：换上更强的装备能帮助玩家更轻松地战胜敌人。" );
                    BattleGame.menuManager.showDialog( dlg, "休息：原地休息，能恢复一定的生命。地形：不同的地形会对玩家的攻击力、防御力乃至移动力都产生影响。" );
                    BattleGame.menuManager.showDialog( dlg, "地形改变：某些技能会改变技能覆盖范围内的地形，比如在平地上砸出大坑。" );
                }
                catch( final Exception e2 )
                {
                    e2.printStackTrace();
                }
            }
            else if( key == 3 )
            {
                showCopyright();
            }
            else if( key == 5 )
            {
                // A value of 5 resets the game data and jumps straight to level 10.
                gameData.reset();
                GameData.level = 10;
                this.runGameLoop( false );
            }
            GameScreen.delay( GameData.frameDelay );
        }
        try
        {
            // Reached through quit or the exit entry; destroying the app ends the program, and any
            // error is printed.
            YBTX.instance.destroyApp( true );
        }
        catch( final Exception e3 )
        {
            e3.printStackTrace();
        }
    }

    /**
     * Loading-screen helper: clears to black, writes one white line at the top-left and presents
     * at once without beginFrame; callers follow it with pauseBriefly.
     */
    public static final void showMessage(final String msg)
    {
        screen.clear( 0 );
        GameScreen.graphics.setColor( 16777215 );
        GameScreen.graphics.drawString( msg, 0, 0, 0 );
        screen.endDraw();
    }

    /**
     * Plays levels one after another until exitRequested is set. Each pass runs the payment check,
     * clears stopRequested, loads the map for the current GameData.level and runs startBattle.
     * loadBattle applies only to the first pass, so later levels start without reading the save.
     * An exception thrown by a level is printed and the next pass begins.
     */
    public final void runGameLoop(boolean loadBattle)
    {
        while( true )
        {
            // When the player declines, checkPaymentPrompt sets both flags; stopRequested is
            // cleared right after, but exitRequested survives and ends the loop at the check that
            // follows.
            checkPaymentPrompt();
            GameData.stopRequested = false;
            if( BattleGame.exitRequested )
            {
                break;
            }
            showMessage( "回收不必要的资源..." );
            // Dropping the title image frees its memory for the level; the title loop reloads it
            // when needed.
            BattleGame.coverImage = null;
            pauseBriefly();
            showMessage( "系统载入各种地形..." );
            GameData.map.loadLevel( GameData.level );
            pauseBriefly();
            try
            {
                this.startBattle( loadBattle );
            }
            catch( final Exception exception2 )
            {
                exception2.printStackTrace();
            }
            loadBattle = false;
        }
    }

    /**
     * Sets up one level and runs its turn loop. Setup releases the previous level's data, loads
     * the level script "/sp<level>.bcp", resets the turn count, creates the three frame sprites on
     * first use, optionally restores the save, draws the map and runs the script once. Each turn
     * clears every unit's acted flag, runs the player turn, clears the flags again, runs the
     * side-3 and enemy phases and advances GameData.turn. It returns when the script sets
     * stopRequested or the player leaves.
     */
    public final void startBattle(final boolean bl)
    {
        if( GameData.musicOn )
        {
            GameScreen.playMusic( 1 );
        }
        showMessage( "清理游戏数据区..." );
        gameData.release();
        pauseBriefly();
        showMessage( "读取脚本信息..." );
        GameData.script.reset();
        GameData.script.load( "/sp" + GameData.level + ".bcp" );
        pauseBriefly();
        GameData.turn = 0;
        showMessage( "读取菜单边框..." );
        // The move, menu and dialog frames are loaded once and kept for all later levels.
        if( GameData.moveFrame == null )
        {
            GameData.moveFrame = new Sprite( "bfmove" );
            GameData.menuFrame = new Sprite( "bfmenu" );
            GameData.dialogFrame = new Sprite( "bbfdlg" );
        }
        pauseBriefly();
        // Script state 1 opens the level; runPlayerTurn later sets states 4 and 5 around the
        // player's turn, and runEnemyPhase states 6 and 7.
        GameData.script.setState( (byte)1, (byte)0, (byte)0, (byte)0 );
        if( bl )
        {
            showMessage( "读取游戏存档..." );
            // loadGame with true skips its confirmation and replaces the units, map tiles and
            // counters just set up.
            loadGame( true );
            pauseBriefly();
        }
        showMessage( "正准备开始游戏..." );
        pauseBriefly();
        gameData.update( false );
        screen.endDraw();
        // The first flush runs the level's opening script; if it already sets stopRequested, the
        // level ends before any turn.
        GameData.script.flush();
        if( GameData.stopRequested )
        {
            return;
        }
        while( true )
        {
            // Iterations start at unitList.next; every unit, whatever its side, gets acted cleared
            // so the player turn can wait on the side-0 units.
            for( Unit unit = GameData.unitList.next; unit != null; unit = unit.next )
            {
                unit.acted = false;
            }
            this.runPlayerTurn();
            if( GameData.stopRequested )
            {
                return;
            }
            // Leaving through the menu discards the battle state and the map before returning;
            // runGameLoop then stops on the same flag.
            if( BattleGame.exitRequested )
            {
                gameData.reset();
                GameData.map.release();
                pauseBriefly();
                return;
            }
            // Cleared a second time because the side-3 and enemy phases each take the first unit
            // of their side whose acted flag is false and set it once that unit is done.
            for( Unit unit = GameData.unitList.next; unit != null; unit = unit.next )
            {
                unit.acted = false;
            }
            this.runPlayerPhase();
            this.runEnemyPhase();
            if( GameData.stopRequested )
            {
                return;
            }
            ++GameData.turn;
        }
    }

    /**
     * Clears every item flag, then loads the town graphics: the word sprite only if it is absent,
     * the others on every call. If a load throws, the later resources stay unloaded and the error
     * is printed.
     */
    public final void loadCityResources()
    {
        for( int index4 = 0; index4 < 77; ++index4 )
        {
            itemSelected[index4] = false;
        }
        try
        {
            if( Unit.wordSprite == null )
            {
                Unit.wordSprite = new Sprite( "word" );
            }
            BattleGame.townDialog = new Sprite( "town_dlg" );
            BattleGame.cityBgImage = Image.createImage( "/city_bg.png" );
            BattleGame.cityShopImages = new Image[4];
            BattleGame.cityShopImages[0] = Image.createImage( "/city_itemshop.png" );
            BattleGame.cityShopImages[1] = Image.createImage( "/city_weaponshop.png" );
            BattleGame.cityShopImages[2] = Image.createImage( "/city_pub.png" );
            BattleGame.cityShopImages[3] = Image.createImage( "/city_fight.png" );
        }
        catch( final Exception e )
        {
            e.printStackTrace();
        }
    }

    /**
     * Releases the dialog sprite and drops the image references; it dereferences townDialog and
     * cityShopImages, so it must follow a successful loadCityResources.
     */
    public final void releaseCityResources()
    {
        townDialog.release();
        townDialog = null;
        cityBgImage = null;
        cityShopImages[0] = null;
        cityShopImages[1] = null;
        cityShopImages[2] = null;
        cityShopImages[3] = null;
        cityShopImages = null;
    }

    /**
     * Paints the town screen from six layout values: pa1 is the x of the column of four shop
     * buttons, pa2 the x of the shop picture, pb1 the x of the gold panel, pb2 the x of the large
     * right panel, pi the y of the bottom text panel, and pi2 the selected shop 0 to 3. A panel
     * placed at 169 lies past the 168-wide area, which is how the slide methods move panels on and
     * off. Each panel gets a black fill before its frame.
     */
    public static final void drawShopScreen(final int pa1, final int pa2, final int pb1, final int pb2, final int pi, final int pi2) {
        GameScreen.graphics.drawImage(BattleGame.cityBgImage, 0, 0, 0);
        BattleGame.townDialog.setAnim(0, true);
        // The selected row sits at y 14 + 23 * pi2, one button per 23 pixels: pi2 of 2 gives 60,
        // the third button.
        fillBlackRect(pa1 + 8, 14 + pi2 * 23, 61, 13);
        fillBlackRect(pa1 + 8, 14 + pi2 * 23, 61, 13);
        fillBlackRect(pa1 + 8, 14, 61, 13);
        fillBlackRect(pa1 + 8, 37, 61, 13);
        fillBlackRect(pa1 + 8, 60, 61, 13);
        fillBlackRect(pa1 + 8, 83, 61, 13);
        fillBlackRect(pb1 + 8, 15, 61, 13);
        fillBlackRect(pb1 + 19, 35, 46, 13);
        fillBlackRect(pb2 + 5, 17, 86, 88);
        fillBlackRect(5, pi + 5, 158, 49);
        BattleGame.townDialog.draw(GameScreen.graphics, pa1, 11);
        BattleGame.townDialog.draw(GameScreen.graphics, pa1, 34);
        BattleGame.townDialog.draw(GameScreen.graphics, pa1, 57);
        BattleGame.townDialog.draw(GameScreen.graphics, pa1, 80);
        // Word sprite animations 26 to 29 are the four button labels, and 26 + pi2 repeats the
        // selected one in the gold panel.
        Unit.wordSprite.setAnim(26, true);
        Unit.wordSprite.draw(GameScreen.graphics, pa1 + 40, 22);
        Unit.wordSprite.setAnim(27, true);
        Unit.wordSprite.draw(GameScreen.graphics, pa1 + 40, 45);
        Unit.wordSprite.setAnim(28, true);
        Unit.wordSprite.draw(GameScreen.graphics, pa1 + 40, 69);
        Unit.wordSprite.setAnim(29, true);
        Unit.wordSprite.draw(GameScreen.graphics, pa1 + 40, 91);
        BattleGame.townDialog.setAnim(1, true);
        // The picture is indexed by pi2, so pi2 has to stay within 0 to 3.
        GameScreen.graphics.drawImage(BattleGame.cityShopImages[pi2], pa2 + 5, 17, 0);
        BattleGame.townDialog.draw(GameScreen.graphics, pa2, 12);
        BattleGame.townDialog.setAnim(3, true);
        BattleGame.townDialog.draw(GameScreen.graphics, pb1, 12);
        BattleGame.townDialog.setAnim(2, true);
        BattleGame.townDialog.draw(GameScreen.graphics, pb2, 12);
        BattleGame.townDialog.setAnim(4, true);
        BattleGame.townDialog.draw(GameScreen.graphics, 0, pi);
        Unit.wordSprite.setAnim(26 + pi2, true);
        Unit.wordSprite.draw(GameScreen.graphics, pb1 + 40, 25);
        GameScreen.graphics.setColor(255, 243, 107);
        // Gold is written as a decimal number in pale yellow inside the gold panel.
        GameScreen.graphics.drawString(new StringBuffer().append("").append(Unit.gold).toString(),
                pb1 + 25, 33, 0);
    }

    /**
     * Slides the main town panels in over eight 50 ms frames: the button column moves right 9
     * pixels a frame, the picture panel left 10 and the bottom panel up 7, with both right panels
     * kept off-screen. The eighth frame still shows them at -13, 99 and 120; a final frame snaps
     * them to the resting layout 2, 86, 113 that runTown repaints.
     */
    public final void slideInPanel(final int index)
    {
        int pa1 = -76;
        int pa2 = 169;
        int pi = 169;
        int frame = 0;
        while( frame < 8 )
        {
            GameScreen.beginFrame();
            drawShopScreen( pa1, pa2, 169, 169, pi, index );
            BattleGame.screen.endDraw();
            pa1 += 9;
            pa2 -= 10;
            pi -= 7;
            GameScreen.delay( 50 );
            ++frame;
        }
        drawShopScreen( 2, 86, 169, 169, 113, index );
        BattleGame.screen.endDraw();
    }

    /**
     * Reverse of slideInPanel: from the resting layout 2, 86, 113 the panels move 9 left, 10 right
     * and 7 down per frame, last drawn at -61, 156 and 162, then a bare background frame is
     * presented.
     */
    public final void slideOutPanel(final int index)
    {
        int pa1 = 2;
        int pa2 = 86;
        int pi = 113;
        int frame = 0;
        while( frame < 8 )
        {
            GameScreen.beginFrame();
            drawShopScreen( pa1, pa2, 169, 169, pi, index );
            BattleGame.screen.endDraw();
            pa1 -= 9;
            pa2 += 10;
            pi += 7;
            GameScreen.delay( 50 );
            ++frame;
        }
        GameScreen.graphics.drawImage( BattleGame.cityBgImage, 0, 0, 0 );
        BattleGame.screen.endDraw();
    }

    /**
     * Runs the town: music track 3, resources, the slide-in and one script flush, then a per-frame
     * loop. Up and down move a cursor clamped to 0 to 3; select slides the panels out and either
     * leaves (cursor 3) or slides in the side panels, runs that shop, slides them out and slides
     * the main panels back in. On leaving, resources and music are released.
     */
    public final void runTown()
    {
        if( GameData.musicOn )
        {
            GameScreen.playMusic( 3 );
        }
        int shopCursor = 0;
        loadCityResources();
        for( int i = 0; i < 77; ++i )
        {
            itemSelected[i] = false;
        }
        GameScreen.readInput();
        slideInPanel( 0 );
        GameData.script.setState( (byte)1, (byte)0, (byte)0, (byte)0 );
        GameData.script.flush();
        // Besides this condition, the loop ends through the break taken after the slide-out for
        // cursor 3.
        while( shopCursor != 3 || !GameScreen.isSelectPressed() )
        {
            GameScreen.beginFrame();
            GameScreen.readInput();
            // Key 1 moves the cursor up and key 16 down, the same codes handlePlayerInput turns
            // into row moves of -1 and +1.
            if( GameScreen.isKeyPressed( 1 ) )
            {
                --shopCursor;
            }
            else if( GameScreen.isKeyPressed( 16 ) )
            {
                ++shopCursor;
            }
            if( shopCursor < 0 )
            {
                shopCursor = 0;
            }
            if( shopCursor > 3 )
            {
                shopCursor = 3;
            }
            if( GameScreen.isSelectPressed() )
            {
                slideOutPanel( shopCursor );
                if( shopCursor == 3 )
                {
                    break;
                }
                drawShopPanelIn( shopCursor );
                BattleGame.screen.endDraw();
                BattleGame.screen.beginDraw();
                if( shopCursor == 0 )
                {
                    runBuyMenu();
                }
                else if( shopCursor == 1 )
                {
                    runSellMenu();
                }
                else if( shopCursor == 2 )
                {
                    // The pub text depends on GameData.level, one message for each level from 3 to
                    // 8; any other level shows an empty dialog.
                    String pubMessage = "";
                    if( GameData.level == 3 )
                    {
                        pubMessage = "酒吧老板娘：啊呦，这么年轻的武士啊，真少见哦。你们以后要打听什么消息就来找我，你叫我石榴姐就可以，嘻嘻。";
                    }
                    else if( GameData.level == 4 )
                    {
                        pubMessage = "酒吧老板娘：听说帝国林伯爵家的千斤要做为帝国使节出使哈米雪国，但听说，林小姐在路上突然失踪了，真是怪事。";
                    }
                    else if( GameData.level == 5 )
                    {
                        pubMessage = "酒吧伙计：你们听说过一件传说中的铠甲叫斗神甲么？据说穿上这件铠甲的骑士没有人可以杀死他，只有龙族的至宝圣枪——黄金凤可以刺穿。浮云啊……";
                    }
                    else if( GameData.level == 6 )
                    {
                        pubMessage = "酒吧老板：前些天，来了一个帝国骑士，到这里一通湖吃海喝，最后拿个蟑螂要往菜里面放，被伙计发现了，我正要教训这个吃霸王餐的混蛋，你们猜怎么着？那个骑士召唤出来一个雪狼幻兽，飞了。幻兽骑士里面还有这样的人，真是！！！";
                    }
                    else if( GameData.level == 7 )
                    {
                        pubMessage = "酒吧老板：最近，来了一伙奇怪的商人，带来了传说中远古大陆3000年的密宝，好象叫“红烧肉”，听说吃了之后可以舒筋活血，强身健体，延年益寿……但这个价格，太贵了……";
                    }
                    else if( GameData.level == 8 )
                    {
                        pubMessage = "酒吧老板：传说能与圣剑紫煌齐名的魔剑魍风又重新出现在大陆上了，恐怕又是一场腥风血雨啊……";
                    }
                    menuManager.showDialog( messageBox, pubMessage );
                }
                this.drawShopPanelOut( shopCursor );
                this.slideInPanel( shopCursor );
            }
            // The resting layout and the description for the cursor are repainted every frame,
            // covering whatever the sub-menus left on screen.
            drawShopScreen( 2, 86, 169, 169, 113, shopCursor );
            GameScreen.graphics.setColor( 16777215 );
            if( shopCursor == 0 )
            {
                GameScreen.graphics.drawString( "购买各种道具。", 10, 120, 0 );
            }
            else if( shopCursor == 1 )
            {
                GameScreen.graphics.drawString( "购买武器及防具。", 10, 120, 0 );
            }
            else if( shopCursor == 2 )
            {
                GameScreen.graphics.drawString( "这里流传着各种", 10, 120, 0 );
                GameScreen.graphics.drawString( "不可靠的消息。", 10, 140, 0 );
            }
            else if( shopCursor == 3 )
            {
                GameScreen.graphics.drawString( "准备完毕，开始战斗。", 10, 120, 0 );
            }
            BattleGame.screen.endDraw();
            GameScreen.delay( GameData.frameDelay );
        }
        releaseCityResources();
        GameScreen.stopMusic();
        pauseBriefly();
    }

    /**
     * Menu of the item shop: buy from the item-shop list, sell item-shop goods, or view the whole
     * inventory. The three entries are rewritten on every pass because buyItems, sellItems and
     * viewInventory fill the same shopMenu with their own lists. -1 returns to the town; any other
     * value not handled just shows the menu again.
     */
    public final void runBuyMenu()
    {
        while( true )
        {
            if( shopMenu == null )
            {
                shopMenu = new Menu( 81, 21, 80, 80, 16746632, 16773996, 1, 0 );
            }
            shopMenu.setCount( 3 );
            shopMenu.setItem( 0, "购买", 0 );
            shopMenu.setItem( 1, "出售", 1 );
            shopMenu.setItem( 2, "查看", 2 );
            final int key = menuManager.select( shopMenu, 1, 3 );
            if( key != -1 )
            {
                if( key == 0 )
                {
                    buyItems( true );
                }
                else if( key == 1 )
                {
                    sellItems( true );
                }
                else
                {
                    if( key != 2 )
                    {
                        continue;
                    }
                    viewInventory();
                }
            }
            else
            {
                break;
            }
        }
    }

    /**
     * Same loop for the weapon shop: buying and selling work on the other id range, and the third
     * entry opens equipItem instead of the inventory view.
     */
    public final void runSellMenu()
    {
        while( true )
        {
            if( BattleGame.shopMenu == null )
            {
                BattleGame.shopMenu = new Menu( 81, 21, 80, 80, 16746632, 16773996, 1, 0 );
            }
            BattleGame.shopMenu.setCount( 3 );
            BattleGame.shopMenu.setItem( 0, "购买", 0 );
            BattleGame.shopMenu.setItem( 1, "出售", 1 );
            BattleGame.shopMenu.setItem( 2, "装备", 2 );
            final int key = menuManager.select( BattleGame.shopMenu, 1, 3 );
            if( key != -1 )
            {
                if( key == 0 )
                {
                    buyItems( false );
                }
                else if( key == 1 )
                {
                    sellItems( false );
                }
                else
                {
                    if( key != 2 )
                    {
                        continue;
                    }
                    equipItem();
                }
            }
            else
            {
                break;
            }
        }
    }

    /**
     * Lists the flagged ids of the chosen range, returning at once when none is flagged, then
     * loops. select returns the id stored with the chosen row; after a price check and a
     * confirmation, one piece is added to Unit.itemCounts and the price taken from Unit.gold. With
     * 100 gold and a price of 30 a purchase leaves 70; with 20 gold the shortage message shows and
     * nothing changes. Cancel ends the loop.
     */
    public final void buyItems(boolean isTown)
    {
        int purchaseIndex = 0;
        int selectedCount = 0;
        if( isTown )
        {
            for( int i = 0; i < 18; ++i )
            {
                if( itemSelected[i] )
                {
                    ++selectedCount;
                }
            }
            if( selectedCount == 0 )
            {
                return;
            }
            // The count set here equals the number of setItem calls below, which fill the rows
            // densely through purchaseIndex.
            shopMenu.setCount( selectedCount );
            for( int i = 0; i < 18; ++i )
            {
                if( itemSelected[i] )
                {
                    shopMenu.setItem( purchaseIndex++, GameTables.itemNames[i], i );
                }
            }
        }
        else
        {
            for( int i = 19; i < 77; ++i )
            {
                if( itemSelected[i] )
                {
                    ++selectedCount;
                }
            }
            if( selectedCount == 0 )
            {
                return;
            }
            shopMenu.setCount( selectedCount );
            for( int i = 19; i < 77; ++i )
            {
                if( itemSelected[i] )
                {
                    shopMenu.setItem( purchaseIndex++, GameTables.itemNames[i], i );
                }
            }
        }
        int panelIndex = 1;
        if( isTown )
        {
            panelIndex = 0;
        }
        while( true )
        {
            // Drawn with the main panels off-screen and the side panels at -4 and 73, the layout
            // drawShopPanelIn leaves.
            drawShopScreen( 169, 169, -4, 73, 113, panelIndex );
            final int item = menuManager.select( shopMenu, 1, 4 );
            if( item == -1 )
            {
                break;
            }
            if( Unit.gold < GameTables.prices[item] )
            {
                menuManager.showDialog( messageBox, "您的钱不够购买这件物品。" );
            }
            else
            {
                final String message = "需要" + GameTables.prices[item] + "元，确定要购买吗？";
                if( menuManager.showDialog( messageBox, message ) )
                {
                    menuManager.showDialog( messageBox, "获得了 " + GameTables.itemNames[item] );
                    Unit.itemCounts[item]++;
                    Unit.gold -= GameTables.prices[item];
                }
            }
        }
    }

    /**
     * Sells one piece per confirmation for half the list price, rounded down by integer division:
     * a price of 25 pays 12. Every owned piece gets its own row, so three of an item make three
     * rows, and the list is rebuilt each pass because counts change after a sale. The item shop
     * covers ids 0 to 17 and the other shop 18 to 76. The loop ends when nothing is left to sell
     * or the player backs out.
     */
    public final void sellItems(boolean isTown)
    {
        while( true )
        {
            int sellCount = 0;
            if( isTown )
            {
                for( int i = 0; i < 18; ++i )
                {
                    if( Unit.itemCounts[i] > 0 )
                    {
                        sellCount += Unit.itemCounts[i];
                    }
                }
                // The count is set before the empty check, so an empty stock also leaves shopMenu
                // holding no rows.
                shopMenu.setCount( sellCount );
                if( sellCount == 0 )
                {
                    break;
                }
                int slot = 0;
                for( int i = 0; i < 18; ++i )
                {
                    if( Unit.itemCounts[i] > 0 )
                    {
                        for( int num = 0; num < Unit.itemCounts[i]; ++num )
                        {
                            shopMenu.setItem( slot++, GameTables.itemNames[i], i );
                        }
                    }
                }
            }
            else
            {
                for( int i = 18; i < 77; ++i )
                {
                    if( Unit.itemCounts[i] > 0 )
                    {
                        sellCount += Unit.itemCounts[i];
                    }
                }
                shopMenu.setCount( sellCount );
                if( sellCount == 0 )
                {
                    break;
                }
                int slot = 0;
                for( int i = 18; i < 77; ++i )
                {
                    if( Unit.itemCounts[i] > 0 )
                    {
                        for( int num = 0; num < Unit.itemCounts[i]; ++num )
                        {
                            shopMenu.setItem( slot++, GameTables.itemNames[i], i );
                        }
                    }
                }
            }
            final int item = menuManager.select( shopMenu, 1, 0 );
            if( item == -1 )
            {
                break;
            }
            // select returns the item id stored with the row, so both the price and the count
            // below are indexed by it.
            final int price = GameTables.prices[item] / 2;
            final String message = "这个价值" + price + "元，确定要出售吗？";
            if( menuManager.showDialog( messageBox, message, true ) )
            {
                menuManager.showDialog( messageBox, "获得了" + price + "元" );
                Unit.itemCounts[item]--;
                Unit.gold += price;
            }
        }
    }

    /**
     * Shows every owned piece across all 77 ids, one row each, in a menu whose selection is
     * ignored.
     */
    public final void viewInventory()
    {
        int itemCount = 0;
        for( int i = 0; i < 77; ++i )
        {
            if( Unit.itemCounts[i] > 0 )
            {
                itemCount += Unit.itemCounts[i];
            }
        }
        shopMenu.setCount( itemCount );
        int slot = 0;
        for( int i = 0; i < 77; ++i )
        {
            if( Unit.itemCounts[i] > 0 )
            {
                for( int num = 0; num < Unit.itemCounts[i]; ++num )
                {
                    shopMenu.setItem( slot++, GameTables.itemNames[i], i );
                }
            }
        }
        menuManager.select( shopMenu, 1, 0 );
    }

    /**
     * Offers each of GameData's four equipment slots that holds an entry of the type expected for
     * it, 0, 1, 3 and 2 for slots 0 to 3, labelled from Unit.equipNames. The value stored with
     * each row is the slot number, so select returns the slot, and that slot's entry gets
     * confirmEquip(true). Backing out returns with nothing changed.
     */
    public final void equipItem()
    {
        menuManager.showDialog( messageBox, "要给谁更换装备？" );
        final boolean hasWeapon = GameData.equipSlot0 != null && GameData.equipSlot0.typeId == 0;
        final boolean equipSlot1 = GameData.equipSlot1 != null && GameData.equipSlot1.typeId == 1;
        final boolean equipSlot2 = GameData.equipSlot2 != null && GameData.equipSlot2.typeId == 3;
        final boolean equipSlot3 = GameData.equipSlot3 != null && GameData.equipSlot3.typeId == 2;
        int optionCount = 0;
        if( hasWeapon )
        {
            ++optionCount;
        }
        if( equipSlot1 )
        {
            ++optionCount;
        }
        if( equipSlot2 )
        {
            ++optionCount;
        }
        if( equipSlot3 )
        {
            ++optionCount;
        }
        // The count is the number of qualifying slots, so the rows below fill densely and the last
        // one needs no increment.
        BattleGame.shopMenu.setCount( optionCount );
        int slot = 0;
        if( hasWeapon )
        {
            BattleGame.shopMenu.setItem( slot++, Unit.equipNames[GameData.equipSlot0.typeId], 0 );
        }
        if( equipSlot1 )
        {
            BattleGame.shopMenu.setItem( slot++, Unit.equipNames[GameData.equipSlot1.typeId], 1 );
        }
        if( equipSlot2 )
        {
            BattleGame.shopMenu.setItem( slot++, Unit.equipNames[GameData.equipSlot2.typeId], 2 );
        }
        if( equipSlot3 )
        {
            BattleGame.shopMenu.setItem( slot, Unit.equipNames[GameData.equipSlot3.typeId], 3 );
        }
        final int index = menuManager.select( BattleGame.shopMenu, 1, 3 );
        if( index == -1 )
        {
            return;
        }
        drawShopScreen( 169, 169, -4, 73, 113, 1 );
        BattleGame.screen.beginDraw();
        if( index == 0 )
        {
            GameData.equipSlot0.confirmEquip( true );
        }
        else if( index == 1 )
        {
            GameData.equipSlot1.confirmEquip( true );
        }
        else if( index == 2 )
        {
            GameData.equipSlot2.confirmEquip( true );
        }
        else if( index == 3 )
        {
            GameData.equipSlot3.confirmEquip( true );
        }
    }

    /**
     * Slides in the two right-hand panels for a shop visit over eight frames: the gold panel from
     * x -78 moving 9 right per frame, the large panel from 169 moving 11 left and the bottom panel
     * up 7, then settles them at -4, 73 and 113. The main panels stay hidden at 169 throughout.
     */
    public final void drawShopPanelIn(final int index)
    {
        int pa1 = -78;
        int pa2 = 169;
        int pi = 169;
        int frame = 0;
        while( frame < 8 )
        {
            GameScreen.beginFrame();
            drawShopScreen( 169, 169, pa1, pa2, pi, index );
            BattleGame.screen.endDraw();
            pa1 += 9;
            pa2 -= 11;
            pi -= 7;
            GameScreen.delay( 50 );
            ++frame;
        }
        drawShopScreen( 169, 169, -4, 73, 113, index );
        BattleGame.screen.endDraw();
    }

    /**
     * Reverse of drawShopPanelIn, starting from -4, 73 and 113 and finishing with a plain
     * background frame.
     */
    public final void drawShopPanelOut(final int index)
    {
        int pa1 = -4;
        int pa2 = 73;
        int pi = 113;
        int frame = 0;
        while( frame < 8 )
        {
            GameScreen.beginFrame();
            drawShopScreen( 169, 169, pa1, pa2, pi, index );
            BattleGame.screen.endDraw();
            pa1 -= 9;
            pa2 += 11;
            pi += 7;
            GameScreen.delay( 50 );
            ++frame;
        }
        GameScreen.graphics.drawImage(cityBgImage, 0, 0, 0);
        BattleGame.screen.endDraw();
    }

    /**
     * Shows the turn banner for the player (isPlayer true) or the enemy. The banner takes its
     * portrait, name and palette from the first unit of that side, counted from the head of
     * unitList, so such a unit must exist. A black strip 30 pixels high at y 72 wipes in, the
     * banner and turn text cross it over 40 frames of 8 pixels trailing popups, and the strip
     * wipes out; the enemy version runs right to left.
     */
    public final void playTurnBannerDone(boolean isPlayer)
    {
        System.gc();
        // GameData.turn counts from 0, so the first turn is shown as 1.
        final int turnNumber = GameData.turn + 1;
        screen.resetShake();
        screen.beginDraw();
        Unit unit;
        // The empty loop stops at the first unit whose side is 0 for the player banner or 1 for
        // the enemy banner.
        for( unit = GameData.unitList; unit != null && ( ( isPlayer && unit.side != 0 ) || ( !isPlayer && unit.side != 1 ) ); unit = unit.next ){}
        final Sprite bannerSprite = Unit.bannerSprite;
        bannerSprite.setAnim( unit.portraitIndex, true );
        bannerSprite.setFrame( unit.name );
        bannerSprite.paletteIndex = unit.flag;
        // Ten updates advance the banner animation before it is first drawn.
        for( int i = 0; i < 10; ++i )
        {
            bannerSprite.update();
        }
        final Sprite damageSprite = Unit.damageSprite;
        int lastPopupX;
        if( isPlayer )
        {
            for( int i = 0; i < 10; ++i )
            {
                GameScreen.beginFrame();
                // The strip grows 17 pixels a frame from the left edge, reaching 153 on the tenth
                // frame.
                fillBlackRect( 0, 72, 17 * i, 30 );
                screen.endDraw();
                screen.beginDraw();
                GameScreen.delay( GameData.frameDelay );
            }
            lastPopupX = -100;
            // Popups use five slots in Unit.popupTimers; -1 marks a free slot, and a running slot
            // counts from 0 to 10, showing damageSprite frame timer / 2.
            for( int i = 0; i < 5; ++i )
            {
                Unit.popupTimers[i] = -1;
            }
            damageSprite.setAnim( 0, true );
            for( int i = 0; i < 40; ++i )
            {
                final int offset = i * 8;
                GameScreen.beginFrame();
                fillBlackRect( 0, 72, 168, 30 );
                bannerSprite.draw( GameScreen.graphics, -20 + offset, 90 );
                bannerSprite.update();
                for( int n = 0; n < 5; ++n )
                {
                    if( Unit.popupTimers[n] != -1 )
                    {
                        damageSprite.setFrame( Unit.popupTimers[n] / 2 );
                        damageSprite.draw( GameScreen.graphics, Unit.popupX[n], Unit.popupY[n] );
                        Unit.popupTimers[n]++;
                        if( Unit.popupTimers[n] > 10 )
                        {
                            Unit.popupTimers[n] = -1;
                        }
                    }
                }
                GameScreen.graphics.setColor( 16777215 );
                GameScreen.graphics.drawString( new StringBuffer().append( "我方第 " ).append( turnNumber ).append( " 回合" ).toString(), -130 + offset, 78, 0 );
                // A popup spawns when the banner has moved more than 16 pixels since the last
                // spawn: lastPopupX starts at -100 so the first frame spawns, and with 8-pixel
                // steps the next spawn comes 24 pixels, three frames, later, provided a slot is
                // free.
                if( absValue( lastPopupX - offset ) > 16 )
                {
                    for( int n = 0; n < 5; ++n )
                    {
                        if( Unit.popupTimers[n] == -1 )
                        {
                            Unit.popupTimers[n] = 0;
                            Unit.popupX[n] = offset;
                            Unit.popupY[n] = 90;
                            lastPopupX = offset;
                            break;
                        }
                    }
                }
                screen.endDraw();
                screen.beginDraw();
                GameScreen.delay( GameData.frameDelay );
            }
            for( int i = 0; i < 10; ++i )
            {
                GameScreen.beginFrame();
                // The strip is wiped out from the left, its left edge moving right 17 pixels a
                // frame.
                fillBlackRect( 17 * i, 72, 168 - 17 * i, 30 );
                screen.endDraw();
                screen.beginDraw();
                GameScreen.delay( GameData.frameDelay );
            }
        }
        else
        {
            for( int i = 0; i < 10; ++i )
            {
                GameScreen.beginFrame();
                // The enemy strip grows from the right edge; its width of 168 simply runs past the
                // right side of the area.
                fillBlackRect( 168 - 17 * i, 72, 168, 30 );
                screen.endDraw();
                screen.beginDraw();
                GameScreen.delay( GameData.frameDelay );
            }
            lastPopupX = -100;
            for( int i = 0; i < 5; ++i )
            {
                Unit.popupTimers[i] = -1;
            }
            damageSprite.setAnim( 0, true );
            for( int i = 0; i < 40; ++i )
            {
                // The enemy banner moves left, offset going from 168 down to -144.
                final int offset = 168 - i * 8;
                GameScreen.beginFrame();
                fillBlackRect( 0, 72, 168, 30 );
                bannerSprite.draw( GameScreen.graphics, -20 + offset, 90 );
                bannerSprite.update();
                for( int n = 0; n < 5; ++n )
                {
                    if( Unit.popupTimers[n] != -1 )
                    {
                        damageSprite.setFrame( Unit.popupTimers[n] / 2 );
                        damageSprite.draw( GameScreen.graphics, Unit.popupX[n], Unit.popupY[n] );
                        Unit.popupTimers[n]++;
                        if( Unit.popupTimers[n] > 10 )
                        {
                            Unit.popupTimers[n] = -1;
                        }
                    }
                }
                GameScreen.graphics.setColor( 16777215 );
                GameScreen.graphics.drawString( new StringBuffer().append( "敌方第 " ).append( turnNumber ).append( " 回合" ).toString(), 20 + offset, 78, 0 );
                if( absValue( lastPopupX - offset ) > 16 )
                {
                    for( int n = 0; n < 5; ++n )
                    {
                        if( Unit.popupTimers[n] == -1 )
                        {
                            Unit.popupTimers[n] = 0;
                            Unit.popupX[n] = offset;
                            Unit.popupY[n] = 90;
                            lastPopupX = offset;
                            break;
                        }
                    }
                }
                screen.endDraw();
                screen.beginDraw();
                GameScreen.delay( GameData.frameDelay );
            }
            for( int i = 0; i < 10; ++i )
            {
                GameScreen.beginFrame();
                fillBlackRect( 0, 72, 168 - 17 * i, 30 );
                screen.endDraw();
                screen.beginDraw();
                GameScreen.delay( GameData.frameDelay );
            }
        }
    }

    /**
     * Runs the player's turn: centres the cursor on the unit gameData.unitAt(0) returns, resets
     * every unit, sets script state 4 and shows the banner, then loops once per frame on input.
     * The turn ends when no side-0 unit is left with acted false, after which script state 5 is
     * set. It returns early, skipping state 5, when the action menu ends the turn, when
     * exitRequested is set, or when the script sets stopRequested.
     */
    public final void runPlayerTurn()
    {
        int pending = 1;
        final Unit playerUnit;
        if( ( playerUnit = gameData.unitAt( 0 ) ) != null )
        {
            GameData.script.setCursor( playerUnit.x, playerUnit.y );
            GameData.map.cursorX = playerUnit.x;
            GameData.map.cursorY = playerUnit.y;
        }
        for( Unit unit = GameData.unitList.next; unit != null; unit = unit.next )
        {
            unit.reset();
        }
        GameData.script.setState( (byte)4, (byte)0, (byte)0, (byte)0 );
        playTurnBannerDone( true );
        while( pending != 0 )
        {
            GameScreen.beginFrame();
            GameScreen.readInput();
            // The map is redrawn and presented every frame before input is handled.
            gameData.update( true );
            BattleGame.screen.endDraw();
            if( handlePlayerInput() )
            {
                return;
            }
            if( BattleGame.exitRequested )
            {
                return;
            }
            GameData.script.flush();
            if( GameData.stopRequested )
            {
                return;
            }
            // pending starts at 1 so the loop runs at least once, and is recomputed each frame
            // from the side-0 units' acted flags.
            pending = 0;
            for( Unit unit = GameData.unitList.next; unit != null; unit = unit.next )
            {
                if( unit.side == 0 && !unit.acted )
                {
                    pending = 1;
                    break;
                }
            }
            GameScreen.delay( GameData.frameDelay );
        }
        GameData.script.setState( (byte)5, (byte)0, (byte)0, (byte)0 );
    }

    /**
     * Drops the battle-map graphics before a close-up: the twelve portraits, the enemy head image,
     * the skill and item dialog sprite and the ResourceCache arrays. skillItemDlg is released
     * here, so it must be loaded on entry; loadBattleAssets restores it afterwards.
     */
    public static final void clearBattleAssets() {
        Unit.portraits[0] = null;
        Unit.portraits[1] = null;
        Unit.portraits[2] = null;
        Unit.portraits[3] = null;
        Unit.portraits[4] = null;
        Unit.portraits[5] = null;
        Unit.portraits[6] = null;
        Unit.portraits[7] = null;
        Unit.portraits[8] = null;
        Unit.portraits[9] = null;
        Unit.portraits[10] = null;
        Unit.portraits[11] = null;
        Unit.enemyHeadImage = null;
        showMessage(unloadTexts[GameScreen.randomInt(0, 2)]);
        pauseBriefly();
        Unit.skillItemDlg.release();
        Unit.skillItemDlg = null;
        ResourceCache.battleImages = null;
        ResourceCache.battleSprites = null;
        showMessage(animLoadTexts[GameScreen.randomInt(0, 2)]);
        pauseBriefly();
    }

    /**
     * Restores the map-side assets clearBattleAssets dropped: it rebuilds the map, then reloads
     * the enemy head image and the skill and item dialog sprite, showing two random loading
     * messages. An exception is printed and leaves the later assets unloaded.
     */
    public static final void loadBattleAssets()
    {
        try
        {
            showMessage( BattleGame.mapLoadTexts[GameScreen.randomInt( 0, 2 )] );
            GameData.map.rebuild();
            pauseBriefly();
            Unit.enemyHeadImage = Image.createImage( "/enemy_head.png" );
            Unit.skillItemDlg = new Sprite( "skill_item_dlg" );
            showMessage( BattleGame.shadowTexts[GameScreen.randomInt( 0, 2 )] );
            pauseBriefly();
        }
        catch( final Exception e )
        {
            e.printStackTrace();
        }
    }

    /**
     * AI phase for side-3 units, which fight side-1 units. Each pass takes the first side-3 unit
     * with acted false; a unit outside the map bounds ends the whole phase. A unit whose
     * spriteIndex is not -1 walks to the reachable tile nearest the point the script holds for
     * that index, then attacks a side-1 unit on its row or column within moveRange, if one is
     * there. The unit is marked acted and the script flushed; stopRequested ends the phase.
     */
    public final void runPlayerPhase()
    {
        Unit activeUnit = null;
        while( true )
        {
            activeUnit = GameData.unitList.next;
            while( activeUnit != null && ( activeUnit.side != 3 || activeUnit.acted ) )
            {
                activeUnit = activeUnit.next;
            }
            if( activeUnit != null && ( activeUnit.x < 0 || activeUnit.y < 0 || activeUnit.x > GameData.map.width || activeUnit.y > GameData.map.height ) )
            {
                activeUnit = null;
            }
            if( activeUnit == null )
            {
                break;
            }
            GameData.script.setCursor( activeUnit.x, activeUnit.y );
            if( activeUnit.spriteIndex != -1 )
            {
                int targetX = activeUnit.x;
                int targetY = activeUnit.y;
                int bestDist = 1000;
                activeUnit.calcMoveRange();
                // calcMoveRange fills up to 60 path nodes; bestDist starts at 1000 so the first
                // node wins, and the strict comparison keeps the earliest node on ties.
                for( int i = 0; i < 60; ++i )
                {
                    if( activeUnit.pathNodes[i] != null && bestDist > activeUnit.pathNodes[i].distanceTo( GameData.script.xs[activeUnit.spriteIndex], GameData.script.ys[activeUnit.spriteIndex] ) )
                    {
                        bestDist = activeUnit.pathNodes[i].distanceTo( GameData.script.xs[activeUnit.spriteIndex], GameData.script.ys[activeUnit.spriteIndex] );
                        targetX = activeUnit.pathNodes[i].pathX;
                        targetY = activeUnit.pathNodes[i].pathY;
                    }
                }
                GameData.script.setCursor( targetX, targetY );
                activeUnit.moveTo( targetX, targetY );
            }
            Unit target = null;
            // Scans a plus shape: tiles sharing the unit's row or column within moveRange by
            // Manhattan distance. With moveRange 2 that is the unit's tile and two tiles in each
            // direction; when several side-1 units qualify, the last one in scan order is
            // attacked.
            for( int i = activeUnit.x - activeUnit.moveRange; i <= activeUnit.x + activeUnit.moveRange; ++i )
            {
                for( int n = activeUnit.y - activeUnit.moveRange; n <= activeUnit.y + activeUnit.moveRange; ++n )
                {
                    if( ( i == activeUnit.x || n == activeUnit.y ) && absValue( i - activeUnit.x ) + absValue( n - activeUnit.y ) <= activeUnit.moveRange )
                    {
                        final Unit unitAtPos;
                        if( ( unitAtPos = gameData.unitAtTile( i, n ) ) != null && unitAtPos.side == 1 )
                        {
                            target = unitAtPos;
                        }
                    }
                }
            }
            if( target != null )
            {
                activeUnit.fight( this, target );
            }
            activeUnit.acted = true;
            GameData.script.flush();
            if( !GameData.stopRequested )
            {
                continue;
            }
            break;
        }
    }

    /**
     * Enemy phase: sets script state 6, shows the enemy banner and handles each side-1 unit with
     * acted false in list order. A unit tries its skill slots in order, choosing the first skill
     * with a target outside side 1 in range and enough mp for it. A chosen skill is shown as a
     * highlighted range, animated through runBattle and the effect sprite, and applied by
     * applyAttack. Otherwise the unit walks toward its script point and attacks a side-0 unit on
     * its row or column. Script state 7 follows each unit; stopRequested ends the phase.
     */
    public final void runEnemyPhase()
    {
        Unit enemyUnit = null;
        GameData.script.setState( (byte)6, (byte)0, (byte)0, (byte)0 );
        playTurnBannerDone( false );
        while( true )
        {
            enemyUnit = GameData.unitList.next;
            while( enemyUnit != null && ( enemyUnit.side != 1 || enemyUnit.acted ) )
            {
                enemyUnit = enemyUnit.next;
            }
            if( enemyUnit == null )
            {
                break;
            }
            // At this point the flag only records whether any skill slot is filled; it is reused
            // below for whether a usable skill was found.
            boolean hasSkillTarget = false;
            for( int i = 0; i < 10; ++i )
            {
                if( enemyUnit.skills[i] != -1 )
                {
                    hasSkillTarget = true;
                    break;
                }
            }
            Unit skillTarget = null;
            int selectedSkill = 0;
            if( hasSkillTarget )
            {
                hasSkillTarget = false;
                for( int i = 0; i < 10; ++i )
                {
                    if( enemyUnit.skills[i] != -1 )
                    {
                        final int factor = GameTables.ranges[enemyUnit.skills[i]];
                        for( int n = enemyUnit.x - factor; n <= enemyUnit.x + factor; ++n )
                        {
                            for( int row = enemyUnit.y - factor; row <= enemyUnit.y + factor; ++row )
                            {
                                skillTarget = gameData.unitAtTile( n, row );
                                // Manhattan range check: with range 2, a tile 1 across and 1 down
                                // (distance 2) counts, while 2 across and 1 down (distance 3) is
                                // dropped.
                                if( absValue( enemyUnit.x - n ) + absValue( enemyUnit.y - row ) > factor )
                                {
                                    skillTarget = null;
                                }
                                // Units on side 1 are the enemy's own, so only other sides become
                                // targets; this also excludes the enemy's own tile.
                                if( skillTarget == null || skillTarget.side == 1 )
                                {
                                    skillTarget = null;
                                }
                                if( skillTarget != null )
                                {
                                    hasSkillTarget = true;
                                    break;
                                }
                            }
                            if( hasSkillTarget )
                            {
                                break;
                            }
                        }
                    }
                    if( hasSkillTarget )
                    {
                        hasSkillTarget = false;
                        // A target in range is not enough; with too little mp the search moves to
                        // the next slot, whose search overwrites skillTarget.
                        if( enemyUnit.mp >= GameTables.mpCosts[enemyUnit.skills[i]] )
                        {
                            hasSkillTarget = true;
                            selectedSkill = enemyUnit.skills[i];
                            break;
                        }
                    }
                }
            }
            if( hasSkillTarget )
            {
                // The mp cost is paid before any animation.
                enemyUnit.mp -= GameTables.mpCosts[selectedSkill];
                final int factor = GameTables.ranges[selectedSkill];
                GameData.map.cursorX = enemyUnit.x;
                GameData.map.cursorY = enemyUnit.y;
                gameData.update( true );
                for( int n = enemyUnit.x - factor; n <= enemyUnit.x + factor; ++n )
                {
                    for( int row = enemyUnit.y - factor; row <= enemyUnit.y + factor; ++row )
                    {
                        if( absValue( enemyUnit.x - n ) + absValue( enemyUnit.y - row ) <= factor && ( enemyUnit.x != n || enemyUnit.y != row ) )
                        {
                            // Tiles are 24 pixels and positions are relative to the view corner,
                            // so a tile 2 right of viewX is drawn at x 48; the caster's own tile
                            // is left unmarked.
                            this.drawHighlight( ( n - GameData.map.viewX ) * 24, ( row - GameData.map.viewY ) * 24 );
                        }
                    }
                }
                BattleGame.screen.endDraw();
                GameScreen.beginFrame();
                GameScreen.delay( 500 );
                GameData.script.setCursor( skillTarget.x, skillTarget.y );
                GameData.map.cursorX = skillTarget.x;
                GameData.map.cursorY = skillTarget.y;
                gameData.update( true );
                BattleGame.screen.endDraw();
                GameScreen.stopMusic();
                // runBattle only animates; the hp change comes from applyAttack after the effect
                // sprite has played.
                this.runBattle( enemyUnit, skillTarget, selectedSkill );
                pauseBriefly();
                loadBattleAssets();
                if( GameData.musicOn )
                {
                    GameScreen.playMusic( 1 );
                }
                BattleGame.effectSprite.setAnim( GameTables.effectAnims[selectedSkill], true );
                gameData.update( false );
                BattleGame.screen.beginDraw();
                while( !BattleGame.effectSprite.finished )
                {
                    GameScreen.beginFrame();
                    // The effect is centred on the target tile by adding half a tile, 12 pixels.
                    BattleGame.effectSprite.draw( GameScreen.graphics, ( skillTarget.x - GameData.map.viewX ) * 24 + 12, ( skillTarget.y - GameData.map.viewY ) * 24 + 12 );
                    BattleGame.screen.endDraw();
                    BattleGame.screen.beginDraw();
                    BattleGame.effectSprite.update();
                    GameScreen.delay( GameData.frameDelay );
                }
                this.applyAttack( enemyUnit, skillTarget, selectedSkill );
                enemyUnit.acted = true;
                GameData.script.flush();
                if( GameData.stopRequested )
                {
                    return;
                }
            }
            else
            {
                // Without a usable skill the enemy moves as a side-3 unit does, but calls moveTo
                // only when the chosen tile differs from where it stands.
                Unit attackTarget = null;
                GameData.script.setCursor( enemyUnit.x, enemyUnit.y );
                if( enemyUnit.spriteIndex != -1 )
                {
                    int bestX = enemyUnit.x;
                    int bestY = enemyUnit.y;
                    int bestDist = 1000;
                    enemyUnit.calcMoveRange();
                    for( int i = 0; i < 60; ++i )
                    {
                        if( enemyUnit.pathNodes[i] != null && bestDist > enemyUnit.pathNodes[i].distanceTo( GameData.script.xs[enemyUnit.spriteIndex], GameData.script.ys[enemyUnit.spriteIndex] ) )
                        {
                            bestDist = enemyUnit.pathNodes[i].distanceTo( GameData.script.xs[enemyUnit.spriteIndex], GameData.script.ys[enemyUnit.spriteIndex] );
                            bestX = enemyUnit.pathNodes[i].pathX;
                            bestY = enemyUnit.pathNodes[i].pathY;
                        }
                    }
                    GameData.script.setCursor( bestX, bestY );
                    if( enemyUnit.x != bestX || enemyUnit.y != bestY )
                    {
                        enemyUnit.moveTo( bestX, bestY );
                    }
                }
                for( int i = enemyUnit.x - enemyUnit.moveRange; i <= enemyUnit.x + enemyUnit.moveRange; ++i )
                {
                    for( int row = enemyUnit.y - enemyUnit.moveRange; row <= enemyUnit.y + enemyUnit.moveRange; ++row )
                    {
                        if( ( i == enemyUnit.x || row == enemyUnit.y ) && absValue( i - enemyUnit.x ) + absValue( row - enemyUnit.y ) <= enemyUnit.moveRange )
                        {
                            final Unit unitAtPos2;
                            if( ( unitAtPos2 = gameData.unitAtTile( i, row ) ) != null && unitAtPos2.side == 0 )
                            {
                                attackTarget = unitAtPos2;
                            }
                        }
                    }
                }
                if( attackTarget != null )
                {
                    GameData.script.setCursor( attackTarget.x, attackTarget.y );
                    enemyUnit.fight( this, attackTarget );
                    // After the exchange, finish is called on the defender only if it survived.
                    if( attackTarget.hp > 0 )
                    {
                        attackTarget.finish();
                    }
                }
                enemyUnit.acted = true;
                // The path nodes computed for the move are reset once the unit is done.
                for( int i = 0; i < 60; ++i )
                {
                    if( enemyUnit.pathNodes[i] != null )
                    {
                        enemyUnit.pathNodes[i].reset();
                    }
                }
                GameData.script.flush();
                pauseBriefly();
                if( GameData.stopRequested )
                {
                    return;
                }
            }
            GameData.script.setState( (byte)7, (byte)0, (byte)0, (byte)0 );
        }
    }

    /**
     * Handles one key per frame, checked in the order up (1), down (16), left (64), right (4),
     * then key 256 or select to open the action menu. Returns true only when that menu ends the
     * turn.
     */
    public final boolean handlePlayerInput()
    {
        boolean result = false;
        if( GameScreen.isKeyPressed( 1 ) )
        {
            GameData.map.moveCursor( 0, -1 );
        }
        else if( GameScreen.isKeyPressed( 16 ) )
        {
            GameData.map.moveCursor( 0, 1 );
        }
        else if( GameScreen.isKeyPressed( 64 ) )
        {
            GameData.map.moveCursor( -1, 0 );
        }
        else if( GameScreen.isKeyPressed( 4 ) )
        {
            GameData.map.moveCursor( 1, 0 );
        }
        else if( GameScreen.isKeyPressed( 256 ) || GameScreen.isSelectPressed() )
        {
            result = this.openActionMenu();
        }
        return result;
    }

    /**
     * Reacts to a confirm on the cursor tile. An own side-0 unit that has not acted goes to
     * commandUnit. Any other unit has its skills listed for viewing, and the result 20 skips the
     * battle menu. An empty tile, or cancel pressed, opens the battle menu: 0 ends the turn and
     * returns true, 1 continues, 2 saves, 3 loads, 4 asks to leave and optionally saves, 5 toggles
     * music. Every other path returns false.
     */
    public final boolean openActionMenu()
    {
        int menuResult = 0;
        final Unit unit = gameData.unitAtTile( GameData.map.cursorX, GameData.map.cursorY );
        if( BattleGame.battleMenu == null )
        {
            BattleGame.battleMenu = new Menu( 6, 6, 66, 84, 15790290, 15777873, 1, 6 );
        }
        if( unit != null && !GameScreen.isCancelPressed() )
        {
            if( unit.side == 0 && !unit.acted )
            {
                this.commandUnit( unit );
                return false;
            }
            // 20 marks that a unit's skill list was shown instead of the game menu
            menuResult = 20;
            int count = 0;
            for( int i = 0; i < 10; ++i )
            {
                if( unit.skills[i] != -1 )
                {
                    ++count;
                }
            }
            // The number of filled skill slots sizes the list; each row stores the skill id as its
            // value.
            Unit.skillMenu.setCount( count );
            int slot = 0;
            for( int i = 0; i < 10; ++i )
            {
                if( unit.skills[i] != -1 )
                {
                    Unit.skillMenu.setItem( slot++, GameTables.skillNames[unit.skills[i]], unit.skills[i] );
                }
            }
            unit.selectSkillDone( 23 );
            unit.drawSkillIcon( 23 );
            // With no skills the screen flashes instead of opening an empty list; the selection
            // from the list is discarded either way.
            if( slot > 0 )
            {
                BattleGame.menuManager.select( Unit.skillMenu, 1, 1 );
            }
            else
            {
                BattleGame.screen.flashError();
            }
            gameData.update( false );
            BattleGame.screen.beginDraw();
            unit.restoreSkillIcon( 23 );
        }
        else
        {
            Unit.skillItemDlg.setAnim( 7, true );
            Unit.skillItemDlg.draw( GameScreen.graphics, 0, 0 );
            BattleGame.screen.beginDraw();
            BattleGame.battleMenu.setItem( 0, "回合结束" );
            BattleGame.battleMenu.setItem( 1, "继续游戏" );
            BattleGame.battleMenu.setItem( 2, "保存游戏" );
            BattleGame.battleMenu.setItem( 3, "载入游戏" );
            BattleGame.battleMenu.setItem( 4, "返回菜单" );
            if( GameData.musicOn )
            {
                BattleGame.battleMenu.setItem( 5, "音乐：开" );
            }
            else
            {
                BattleGame.battleMenu.setItem( 5, "音乐：关" );
            }
        }
        if( menuResult != 20 )
        {
            // menuResult is still 0 here, so it becomes the chosen entry's value, or -1 on cancel.
            menuResult += BattleGame.menuManager.select( BattleGame.battleMenu, 0, 0 );
        }
        gameData.update( false );
        BattleGame.screen.beginDraw();
        if( menuResult == -1 )
        {
            return false;
        }
        if( menuResult == 0 )
        {
            return true;
        }
        if( menuResult != 1 && menuResult != 20 )
        {
            if( menuResult == 4 )
            {
                if( menuManager.showDialog( messageBox, "真的要退出当前游戏吗？", true ) )
                {
                    if( menuManager.showDialog( messageBox, "要保存当前进度吗？", true ) )
                    {
                        saveGame();
                    }
                    // Set whether or not progress was saved; runPlayerTurn and startBattle then
                    // unwind back to the title.
                    exitRequested = true;
                }
            }
            else if( menuResult == 2 )
            {
                saveGame();
            }
            else if( menuResult == 3 )
            {
                loadGame( false );
            }
            else if( menuResult == 5 )
            {
                // The label of entry 5 is rebuilt from this flag the next time the menu opens.
                GameData.musicOn = !GameData.musicOn;
                if( GameData.musicOn )
                {
                    GameScreen.playMusic( 1 );
                }
                else
                {
                    GameScreen.stopMusic();
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Runs the attack command for a unit that has already moved. It first jumps the cursor to a
     * side-1 unit on the unit's row or column within moveRange, if there is one, then lets the
     * player move the cursor until select is pressed over a side-1 unit sharing a row or column
     * within moveRange, or until cancel. Cancel returns -1; otherwise the fight runs, finish is
     * called on the attacker if it is on side 0 and alive, else on the defender if alive, and 0 is
     * returned.
     */
    public final int moveUnit(final Unit unit)
    {
        GameScreen.readInput();
        int lastViewX = -1;
        int lastViewY = -1;
        int n = unit.x - GameData.map.cursorX;
        int row = unit.y - GameData.map.cursorY;
        Unit targetUnit = null;
        for( int i = unit.x - unit.moveRange; i <= unit.x + unit.moveRange; ++i )
        {
            for( int column = unit.y - unit.moveRange; column <= unit.y + unit.moveRange; ++column )
            {
                if( i == unit.x || column == unit.y )
                {
                    // targetUnit changes only on row or column tiles, and a hit breaks both loops,
                    // so the first side-1 unit in scan order is kept.
                    targetUnit = gameData.unitAtTile( i, column );
                }
                if( targetUnit != null && targetUnit.side != 1 )
                {
                    targetUnit = null;
                }
                if( targetUnit != null )
                {
                    break;
                }
            }
            if( targetUnit != null )
            {
                break;
            }
        }
        if( targetUnit != null )
        {
            GameData.map.cursorX = targetUnit.x;
            GameData.map.cursorY = targetUnit.y;
            // Cleared again so the loop below cannot accept a select before it has checked the
            // unit under the cursor itself.
            targetUnit = null;
        }
        // The loop keeps running while any condition fails: select not pressed, distance too
        // large, no side-1 unit under the cursor, or the cursor off both axes. With the unit at
        // 4,4, moveRange 2 and an enemy at 4,6, n is 0 and row is 2, so select is accepted.
        while( ( !GameScreen.isSelectPressed() || n + row > unit.moveRange || targetUnit == null || ( n != 0 && row != 0 ) ) && !GameScreen.isCancelPressed() )
        {
            GameScreen.beginFrame();
            GameScreen.readInput();
            if( GameScreen.isKeyPressed( 1 ) )
            {
                GameData.map.moveCursor( 0, -1 );
            }
            else if( GameScreen.isKeyPressed( 16 ) )
            {
                GameData.map.moveCursor( 0, 1 );
            }
            else if( GameScreen.isKeyPressed( 64 ) )
            {
                GameData.map.moveCursor( -1, 0 );
            }
            else if( GameScreen.isKeyPressed( 4 ) )
            {
                GameData.map.moveCursor( 1, 0 );
            }
            // lastViewX and lastViewY start at -1, so the range is drawn on the first frame and
            // again only when the view scrolls; only tiles inside the 7x7 view, offsets 0 to 6,
            // are drawn.
            if( lastViewX != GameData.map.viewX || lastViewY != GameData.map.viewY )
            {
                lastViewX = GameData.map.viewX;
                lastViewY = GameData.map.viewY;
                gameData.clearTiles();
                for( int i = unit.x - unit.moveRange; i <= unit.x + unit.moveRange; ++i )
                {
                    for( int column = unit.y - unit.moveRange; column <= unit.y + unit.moveRange; ++column )
                    {
                        int dx = unit.x - i;
                        int dy = unit.y - column;
                        if( dx < 0 )
                        {
                            dx = -dx;
                        }
                        if( dy < 0 )
                        {
                            dy = -dy;
                        }
                        if( dx + dy <= unit.moveRange && ( dx == 0 || dy == 0 ) && i - GameData.map.viewX >= 0 && i - GameData.map.viewX <= 6 && column - GameData.map.viewY >= 0 && column - GameData.map.viewY <= 6 )
                        {
                            this.drawHighlight( ( i - GameData.map.viewX ) * 24, ( column - GameData.map.viewY ) * 24 );
                        }
                    }
                }
                BattleGame.screen.beginDraw();
            }
            gameData.flushTiles();
            // n and row become absolute distances from the unit to the cursor for the exit
            // condition.
            n = unit.x - GameData.map.cursorX;
            row = unit.y - GameData.map.cursorY;
            if( n < 0 )
            {
                n = -n;
            }
            if( row < 0 )
            {
                row = -row;
            }
            if( ( targetUnit = gameData.unitAtTile( GameData.map.cursorX, GameData.map.cursorY ) ) != null && targetUnit.side != 1 )
            {
                targetUnit = null;
            }
            GameData.map.drawCursor( GameScreen.graphics );
            BattleGame.screen.endDraw();
            BattleGame.screen.beginDraw();
            GameScreen.delay( GameData.frameDelay );
        }
        if( GameScreen.isCancelPressed() )
        {
            return -1;
        }
        unit.fight( this, targetUnit );
        if( unit.side == 0 && unit.hp > 0 )
        {
            unit.finish();
        }
        else if( targetUnit.hp > 0 )
        {
            targetUnit.finish();
        }
        return 0;
    }

    /**
     * Used for the Manhattan distances in range checks; Integer.MIN_VALUE comes back negative
     * because its negation overflows.
     */
    public static final int absValue(final int n)
    {
        if( n < 0 )
        {
            return -n;
        }
        return n;
    }

    public final void drawHighlight(final int x, final int y)
    {
        GameScreen.graphics.setColor( highlightColor );
        for( int lineX = x; lineX < x + 22; lineX += 2 )
        {
            GameScreen.graphics.drawLine( lineX, y, lineX, y + 22 );
        }
    }

    /**
     * Runs a full command for a side-0 unit. The player first picks a destination among the unit's
     * own tile and its path nodes; cancel leaves the unit untouched. After moveTo, a ring menu
     * offers attack, skill, item, rest, equip and special, reopening on the last choice until an
     * action succeeds or the menu is cancelled. A skill is then paid for, targeted and applied. A
     * completed action collects items and treasure on the tile and marks the unit acted; a
     * cancelled or failed one returns the unit to its start tile.
     */
    public final void commandUnit(final Unit unit)
    {
        GameScreen.readInput();
        int result = -1;
        unit.calcMoveRange();
        final int startX = unit.x;
        final int startY = unit.y;
        // isAtTarget accepts only the unit's own tile or a tile in pathNodes, so select anywhere
        // else is ignored.
        while( ( !GameScreen.isSelectPressed() || !this.isAtTarget( unit ) ) && !GameScreen.isCancelPressed() )
        {
            GameScreen.beginFrame();
            GameScreen.readInput();
            if( GameScreen.isKeyPressed( 1 ) )
            {
                GameData.map.moveCursor( 0, -1 );
            }
            else if( GameScreen.isKeyPressed( 16 ) )
            {
                GameData.map.moveCursor( 0, 1 );
            }
            else if( GameScreen.isKeyPressed( 64 ) )
            {
                GameData.map.moveCursor( -1, 0 );
            }
            else if( GameScreen.isKeyPressed( 4 ) )
            {
                GameData.map.moveCursor( 1, 0 );
            }
            gameData.clearTiles();
            for( int i = 0; i < 60; ++i )
            {
                if( unit.pathNodes[i] != null )
                {
                    this.drawHighlight( ( unit.pathNodes[i].pathX - GameData.map.viewX ) * 24, ( unit.pathNodes[i].pathY - GameData.map.viewY ) * 24 );
                }
            }
            gameData.flushTiles();
            GameData.map.drawCursor( GameScreen.graphics );
            BattleGame.screen.endDraw();
            BattleGame.screen.beginDraw();
            GameScreen.delay( GameData.frameDelay );
        }
        if( GameScreen.isCancelPressed() )
        {
            return;
        }
        // The unit is moved before the action menu, so attacks and skills measure range from the
        // new tile.
        unit.moveTo( GameData.map.cursorX, GameData.map.cursorY );
        // -2 means the action menu was cancelled, -1 that the chosen action was abandoned
        int option = 0;
        while( option != -2 )
        {
            // option keeps the menu position across passes, so an abandoned action reopens the
            // menu on the same entry; -2 from a cancelled menu leaves through the break that
            // follows.
            option = result = this.selectMenuOption( unit, option );
            if( result == 0 )
            {
                result = this.moveUnit( unit );
            }
            else if( result == 1 )
            {
                result = unit.chooseSkill();
            }
            else if( result == 2 )
            {
                result = unit.chooseItem();
            }
            else if( result == 3 )
            {
                // Rest heals a tenth of maxHp, rounded down: a maxHp of 85 heals 8.
                unit.heal( unit.maxHp / 10 );
            }
            else if( result == 4 )
            {
                // Equipping does not use up the turn; -1 keeps the menu open.
                unit.confirmEquip( false );
                result = -1;
            }
            else if( result == 5 )
            {
                result = unit.chooseSpecial();
            }
            if( result != -1 )
            {
                break;
            }
        }
        // results from 100 upward name a skill to cast
        if( result >= 100 )
        {
            Unit target = null;
            // Subtracting 100 gives the skill index, so a result of 107 is skill 7.
            result -= 100;
            if( unit.mp < GameTables.mpCosts[result] )
            {
                unit.say( "魔力值不足。" );
                result = -1;
            }
            else
            {
                BattleGame.effectSprite.setAnim( GameTables.effectAnims[result], true );
                // skillShapes 0 targets one unit and the area around it, 1 a straight line; any
                // other shape leaves target null and the skill is abandoned.
                if( GameTables.skillShapes[result] == 0 )
                {
                    target = this.selectSkillTarget( unit, result );
                }
                else if( GameTables.skillShapes[result] == 1 )
                {
                    target = this.selectAreaTarget( unit, result );
                }
                if( target == null )
                {
                    result = -1;
                }
                else
                {
                    gameData.update( false );
                    BattleGame.screen.beginDraw();
                    while( !BattleGame.effectSprite.finished )
                    {
                        GameScreen.beginFrame();
                        BattleGame.effectSprite.draw( GameScreen.graphics, ( target.x - GameData.map.viewX ) * 24 + 12, ( target.y - GameData.map.viewY ) * 24 + 12 );
                        BattleGame.screen.endDraw();
                        BattleGame.screen.beginDraw();
                        BattleGame.effectSprite.update();
                        GameScreen.delay( GameData.frameDelay );
                    }
                    if( GameTables.skillShapes[result] == 0 )
                    {
                        this.applyAttack( unit, target, result );
                    }
                    else if( GameTables.skillShapes[result] == 1 )
                    {
                        this.applyAreaAttack( unit, target, result );
                    }
                    // mp is taken only after the skill has been applied; the check above has
                    // already made sure the unit can pay.
                    unit.mp -= GameTables.mpCosts[result];
                }
            }
        }
        if( result != -2 && result != -1 )
        {
            // Up to five items lie on the map; each one on the unit's new tile joins the inventory
            // and its slot is marked empty with -1.
            for( int i = 0; i < 5; ++i )
            {
                if( GameData.itemIds[i] != -1 && GameData.itemX[i] == unit.x && GameData.itemY[i] == unit.y )
                {
                    Unit.itemCounts[GameData.itemIds[i]]++;
                    GameData.script.showText( "获得了物品：" + GameTables.itemNames[GameData.itemIds[i]] );
                    GameData.itemIds[i] = -1;
                }
            }
            // The treasure raises one stat according to its type, 0 to 3, then moves to a random
            // tile inside the map bounds with a new random type.
            if( GameData.treasureType != -1 && GameData.treasureX == unit.x && GameData.treasureY == unit.y )
            {
                if( GameData.treasureType == 0 )
                {
                    unit.attackBonus++;
                    GameData.script.showText( "遇到了火精灵，攻击力增加了1点。" );
                }
                else if( GameData.treasureType == 1 )
                {
                    unit.defense++;
                    GameData.script.showText( "遇到了水精灵，防御力增加了1点。" );
                }
                else if( GameData.treasureType == 2 )
                {
                    unit.maxHp += 5;
                    GameData.script.showText( "遇到了木精灵，血上限增加了5点。" );
                }
                else if( GameData.treasureType == 3 )
                {
                    unit.maxMp++;
                    GameData.script.showText( "遇到了土精灵，魔法上限增加了1点。" );
                }
                GameData.treasureType = GameScreen.randomInt( 0, 3 );
                GameData.treasureX = GameScreen.randomInt( 0, GameData.map.width - 1 );
                GameData.treasureY = GameScreen.randomInt( 0, GameData.map.height - 1 );
            }
            unit.acted = true;
            return;
        }
        // Only the coordinates are restored; nothing else an abandoned action did is undone.
        unit.x = startX;
        unit.y = startY;
    }

    /**
     * Lets the player pick a unit for a single-target skill and returns it, or null on cancel.
     * Skills of kind 0, 5 or 7 target side 1; every other kind targets sides 0 and 3. A 21x21 mask
     * centred on index 10 marks tiles within castRange by Manhattan distance, so cast ranges above
     * 10 cannot be shown. For kind 0 the close-up battle runs before returning.
     */
    public final Unit selectSkillTarget(final Unit unit, final int skillIndex)
    {
        final int castRange = GameTables.ranges[skillIndex];
        final int kind = GameTables.targetKinds[skillIndex];
        int sideA;
        int sideB;
        if( kind != 0 && kind != 5 && kind != 7 )
        {
            sideA = 0;
            sideB = 3;
        }
        else
        {
            sideA = 1;
            sideB = 1;
        }
        for( int i = 0; i < 21; ++i )
        {
            for( int n = 0; n < 21; ++n )
            {
                // With castRange 3, entry [12][11], offsets 2 and 1 and distance 3, is marked 10,
                // while [13][11] at distance 4 is marked -1.
                if( absValue( i - 10 ) + absValue( n - 10 ) > castRange )
                {
                    Unit.reach[n][i] = -1;
                }
                else
                {
                    Unit.reach[n][i] = 10;
                }
            }
        }
        Unit u2 = gameData.unitAtTile( GameData.map.cursorX, GameData.map.cursorY );
        GameScreen.readInput();
        // u2 is recomputed at the top of each pass from the cursor, so select is accepted only
        // while a unit of a matching side and within range is under it.
        while( ( !GameScreen.isSelectPressed() || u2 == null ) && !GameScreen.isCancelPressed() )
        {
            if( ( u2 = gameData.unitAtTile( GameData.map.cursorX, GameData.map.cursorY ) ) != null && absValue( unit.x - u2.x ) + absValue( unit.y - u2.y ) > castRange )
            {
                u2 = null;
            }
            if( u2 != null && u2.side != sideA && u2.side != sideB )
            {
                u2 = null;
            }
            GameScreen.beginFrame();
            GameScreen.readInput();
            if( GameScreen.isKeyPressed( 1 ) )
            {
                GameData.map.moveCursor( 0, -1 );
            }
            else if( GameScreen.isKeyPressed( 16 ) )
            {
                GameData.map.moveCursor( 0, 1 );
            }
            else if( GameScreen.isKeyPressed( 64 ) )
            {
                GameData.map.moveCursor( -1, 0 );
            }
            else if( GameScreen.isKeyPressed( 4 ) )
            {
                GameData.map.moveCursor( 1, 0 );
            }
            gameData.clearTiles();
            for( int i = 0; i < 21; ++i )
            {
                for( int n = 0; n < 21; ++n )
                {
                    // Mask offsets become view tiles: with n 12, unit.x 5 and viewX 3, mn1 is 4,
                    // drawn at x 96; tiles outside view rows and columns 0 to 6 are skipped.
                    final int mn1 = n - 10 + unit.x - GameData.map.viewX;
                    final int mn2 = i - 10 + unit.y - GameData.map.viewY;
                    if( Unit.reach[n][i] >= 0 && mn1 >= 0 && mn2 >= 0 && mn1 <= 6 && mn2 <= 6 )
                    {
                        this.drawHighlight( mn1 * 24, mn2 * 24 );
                    }
                }
            }
            // Over a valid unit the skill's area is drawn twice, at x and x + 1, so it shows
            // denser than the cast range.
            if( u2 != null )
            {
                final int areaRange = GameTables.areaRanges[skillIndex];
                final int cx = u2.x;
                final int cy = u2.y;
                for( int i = cx - areaRange; i <= cx + areaRange; ++i )
                {
                    for( int n = cy - areaRange; n <= cy + areaRange; ++n )
                    {
                        if( absValue( cx - i ) + absValue( cy - n ) <= areaRange )
                        {
                            final int tx = i - GameData.map.viewX;
                            final int ty = n - GameData.map.viewY;
                            this.drawHighlight( tx * 24, ty * 24 );
                            this.drawHighlight( tx * 24 + 1, ty * 24 );
                        }
                    }
                }
            }
            gameData.flushTiles();
            GameData.map.drawCursor( GameScreen.graphics );
            BattleGame.screen.endDraw();
            BattleGame.screen.beginDraw();
            GameScreen.delay( GameData.frameDelay );
        }
        if( GameScreen.isCancelPressed() )
        {
            return null;
        }
        // Only kind 0 gets the close-up; the map assets are reloaded afterwards and the music
        // restarts if it is on.
        if( kind == 0 )
        {
            GameScreen.stopMusic();
            this.runBattle( unit, u2, skillIndex );
            pauseBriefly();
            loadBattleAssets();
            if( GameData.musicOn )
            {
                GameScreen.playMusic( 1 );
            }
        }
        return u2;
    }

    /**
     * Picks the target of a line skill. The mask marks a cross of tiles where one offset is at
     * most rangeMin and the other at most rangeMax. Select is accepted only on a side-1 unit on
     * the caster's row or column within rangeMax. Unlike selectSkillTarget, the close-up battle
     * runs for every kind before returning; cancel returns null.
     */
    public final Unit selectAreaTarget(final Unit unit, final int skillIndex)
    {
        final int rangeMin = GameTables.ranges[skillIndex];
        final int rangeMax = GameTables.areaRanges[skillIndex];
        for( int i = 0; i < 21; ++i )
        {
            for( int n = 0; n < 21; ++n )
            {
                // With rangeMin 0 and rangeMax 3, entry [10][13], offsets 0 and 3, is marked,
                // while [11][13], offsets 1 and 3, is not; the result is a plus with arms of 3.
                if( absValue( i - 10 ) <= rangeMin && absValue( n - 10 ) <= rangeMax || absValue( n - 10 ) <= rangeMin && absValue( i - 10 ) <= rangeMax )
                {
                    Unit.reach[n][i] = 10;
                }
                else
                {
                    Unit.reach[n][i] = -1;
                }
            }
        }
        Unit u2 = gameData.unitAtTile( GameData.map.cursorX, GameData.map.cursorY );
        GameScreen.readInput();
        while( ( !GameScreen.isSelectPressed() || u2 == null ) && !GameScreen.isCancelPressed() )
        {
            u2 = gameData.unitAtTile( GameData.map.cursorX, GameData.map.cursorY );
            if( absValue( unit.x - GameData.map.cursorX ) > rangeMax || absValue( unit.y - GameData.map.cursorY ) > rangeMax )
            {
                u2 = null;
            }
            if( unit.x != GameData.map.cursorX && unit.y != GameData.map.cursorY )
            {
                u2 = null;
            }
            if( u2 != null && u2.side != 1 )
            {
                u2 = null;
            }
            GameScreen.beginFrame();
            GameScreen.readInput();
            if( GameScreen.isKeyPressed( 1 ) )
            {
                GameData.map.moveCursor( 0, -1 );
            }
            else if( GameScreen.isKeyPressed( 16 ) )
            {
                GameData.map.moveCursor( 0, 1 );
            }
            else if( GameScreen.isKeyPressed( 64 ) )
            {
                GameData.map.moveCursor( -1, 0 );
            }
            else if( GameScreen.isKeyPressed( 4 ) )
            {
                GameData.map.moveCursor( 1, 0 );
            }
            gameData.clearTiles();
            for( int i = 0; i < 21; ++i )
            {
                for( int n = 0; n < 21; ++n )
                {
                    final int mn3 = n - 10 + unit.x - GameData.map.viewX;
                    final int mn4 = i - 10 + unit.y - GameData.map.viewY;
                    if( Unit.reach[n][i] >= 0 && mn3 >= 0 && mn4 >= 0 && mn3 <= 6 && mn4 <= 6 )
                    {
                        this.drawHighlight( mn3 * 24, mn4 * 24 );
                    }
                }
            }
            gameData.flushTiles();
            GameData.map.drawCursor( GameScreen.graphics );
            BattleGame.screen.endDraw();
            BattleGame.screen.beginDraw();
            GameScreen.delay( GameData.frameDelay );
        }
        if( GameScreen.isCancelPressed() )
        {
            return null;
        }
        GameScreen.stopMusic();
        this.runBattle( unit, u2, skillIndex );
        pauseBriefly();
        loadBattleAssets();
        if( GameData.musicOn )
        {
            GameScreen.playMusic( 1 );
        }
        return u2;
    }

    /**
     * Applies a single-target skill to the diamond of radius areaRanges around the target. The
     * affected sides follow the target: side 1 hits only side 1, anything else hits sides 0 and 3.
     * Fifteen frames of floating numbers, one pixel lower each frame, come first; then every tile
     * gets its tile effect and every affected unit a result by kind: 0 damages, 1 heals, others
     * grant 5 experience and call applySkillEffect. The map is redrawn and finish is called on the
     * attacker.
     */
    public final void applyAttack(final Unit attacker, final Unit target, final int skillIndex)
    {
        final int kind = GameTables.targetKinds[skillIndex];
        final int centerX = target.x;
        final int centerY = target.y;
        int sideA = target.side;
        int sideB = target.side;
        if( sideA != 1 )
        {
            sideA = 0;
            sideB = 3;
        }
        final int area = GameTables.areaRanges[skillIndex];
        for( int i = 0; i < 15; ++i )
        {
            GameScreen.beginFrame();
            for( int n = centerX - area; n <= centerX + area; ++n )
            {
                for( int m = centerY - area; m <= centerY + area; ++m )
                {
                    final Unit victim;
                    if( absValue( centerX - n ) + absValue( centerY - m ) <= area && ( victim = gameData.unitAtTile( n, m ) ) != null
                            && ( victim.side == sideA || victim.side == sideB ) )
                    {
                        if( kind == 0 )
                        {
                            // The damage base is attackBonus minus a quarter of defense, never
                            // below 1.
                            int power = attacker.attackBonus - victim.defense / 4;
                            if( power < 1 )
                            {
                                power = 1;
                            }
                            GameData.showDamage( -( power * GameTables.powers[skillIndex] ) / 10, ( victim.x - GameData.map.viewX ) * 24, ( victim.y - GameData.map.viewY ) * 24 + i );
                        }
                        else if( kind == 1 )
                        {
                            GameData.showDamage( GameTables.powers[skillIndex], ( victim.x - GameData.map.viewX ) * 24, ( victim.y - GameData.map.viewY ) * 24 + i );
                        }
                    }
                }
            }
            BattleGame.screen.endDraw();
            BattleGame.screen.beginDraw();
            GameScreen.delay( GameData.frameDelay );
        }
        for( int n = centerX - area; n <= centerX + area; ++n )
        {
            for( int m = centerY - area; m <= centerY + area; ++m )
            {
                if( absValue( centerX - n ) + absValue( centerY - m ) <= area )
                {
                    final Unit victim = gameData.unitAtTile( n, m );
                    this.applyTileEffect( n, m, skillIndex );
                    if( victim != null && ( victim.side == sideA || victim.side == sideB ) )
                    {
                        if( kind == 0 )
                        {
                            int power = attacker.attackBonus - victim.defense / 4;
                            if( power < 1 )
                            {
                                power = 1;
                            }
                            // Worked: attackBonus 20 and defense 12 give 20 - 3 = 17; with power
                            // 15, -(17 * 15) / 10 = -25, since Java division truncates. A victim
                            // with 10 hp drops to -15, so experience counts 25 - 15 = 10, the hp
                            // actually removed, and hp is clamped to 0 before die.
                            final int drainAmount = -( power * GameTables.powers[skillIndex] ) / 10;
                            victim.hp += drainAmount;
                            int addAmount = -drainAmount;
                            if( victim.hp < 0 )
                            {
                                addAmount += victim.hp;
                            }
                            attacker.addExp( addAmount, victim );
                            if( victim.hp < 0 )
                            {
                                victim.hp = 0;
                            }
                            if( victim.hp <= 0 )
                            {
                                victim.die();
                            }
                        }
                        else if( kind == 1 )
                        {
                            final int healAmount = GameTables.powers[skillIndex];
                            victim.hp += healAmount;
                            // Experience counts only the healing that fits: power 30 on 80 of 100
                            // hp raises hp to 110, counts 30 - 10 = 20, then clamps hp to 100.
                            int addAmount = healAmount;
                            if( victim.hp > victim.maxHp )
                            {
                                addAmount -= victim.hp - victim.maxHp;
                            }
                            attacker.addExp( addAmount, victim );
                            if( victim.hp > victim.maxHp )
                            {
                                victim.hp = victim.maxHp;
                            }
                        }
                        else
                        {
                            attacker.addExp( 5, victim );
                            victim.applySkillEffect( skillIndex );
                        }
                    }
                }
            }
        }
        gameData.update( false );
        BattleGame.screen.endDraw();
        attacker.finish();
    }

    /**
     * Rewrites one tile according to the skill's tileKinds entry. Coordinates outside the map are
     * ignored, and a negative tileValue leaves the tile unchanged.
     */
    public final void applyTileEffect(final int tileX, final int tileY, final int skillIndex)
    {
        if( tileX >= 0 && tileY >= 0 && tileX < GameData.map.width && tileY < GameData.map.height )
        {
            final int kind = GameTables.tileKinds[skillIndex];
            // Row-major index into the tile arrays: tile 3,2 on a map 10 wide is 2 * 10 + 3 = 23.
            final int mn = tileY * GameData.map.width + tileX;
            final int v2;
            if( ( v2 = GameData.map.tileValue( kind, mn ) ) >= 0 )
            {
                // Kind 3 also clears the occupied and marked flags of the tile before it is
                // rewritten.
                if( kind == 3 )
                {
                    GameData.map.occupied[mn] = false;
                    GameData.map.marked[mn] = false;
                }
                GameData.map.tiles[mn] = (byte)v2;
                GameData.map.redrawTile( tileX, tileY );
            }
        }
    }

    /**
     * Applies a line skill. The line starts on the attacker's tile and runs areaRanges tiles
     * toward the target along the shared row or column; the target only sets the direction. For
     * attacker 4,4 and target 4,7 with range 3, x stays 4 and y runs 4 to 7. After 15 frames of
     * floating numbers, only side-1 units are damaged, with the same formula as applyAttack, and
     * every tile but the attacker's gets the tile effect.
     */
    public final void applyAreaAttack(final Unit attacker, final Unit target, final int skillIndex)
    {
        final int tileRange = GameTables.areaRanges[skillIndex];
        int rowStart = 0;
        int rowEnd = 0;
        int columnStart = 0;
        int columnEnd = 0;
        if( attacker.x == target.x )
        {
            // rowStart and rowEnd hold the x bounds and columnStart and columnEnd the y bounds,
            // since the loops pass them to unitAtTile as x then y.
            rowStart = rowEnd = attacker.x;
            if( target.y > attacker.y )
            {
                columnStart = attacker.y;
                columnEnd = attacker.y + tileRange;
            }
            else
            {
                columnStart = attacker.y - tileRange;
                columnEnd = attacker.y;
            }
        }
        else
        {
            columnStart = columnEnd = attacker.y;
            if( target.x > attacker.x )
            {
                rowStart = attacker.x;
                rowEnd = attacker.x + tileRange;
            }
            else
            {
                rowStart = attacker.x - tileRange;
                rowEnd = attacker.x;
            }
        }
        for( int i = 0; i < 15; ++i )
        {
            GameScreen.beginFrame();
            for( int n = rowStart; n <= rowEnd; ++n )
            {
                for( int m = columnStart; m <= columnEnd; ++m )
                {
                    final Unit victim;
                    if( ( victim = gameData.unitAtTile( n, m ) ) != null && victim.side == 1 )
                    {
                        int power = attacker.attackBonus - victim.defense / 4;
                        if( power < 1 )
                        {
                            power = 1;
                        }
                        final int amount = -( power * GameTables.powers[skillIndex] ) / 10;
                        GameData.showDamage( amount, ( victim.x - GameData.map.viewX ) * 24, ( victim.y - GameData.map.viewY ) * 24 + i );
                    }
                }
            }
            BattleGame.screen.endDraw();
            BattleGame.screen.beginDraw();
            GameScreen.delay( GameData.frameDelay );
        }
        for( int i = rowStart; i <= rowEnd; ++i )
        {
            for( int n = columnStart; n <= columnEnd; ++n )
            {
                final Unit victim = gameData.unitAtTile( i, n );
                if( attacker.x != i || attacker.y != n )
                {
                    this.applyTileEffect( i, n, skillIndex );
                }
                if( victim != null && victim.side == 1 )
                {
                    int v1 = attacker.attackBonus - victim.defense / 4;
                    if( v1 < 1 )
                    {
                        v1 = 1;
                    }
                    final int drainAmount = -( v1 * GameTables.powers[skillIndex] ) / 10;
                    victim.hp += drainAmount;
                    int addAmount = -drainAmount;
                    if( victim.hp < 0 )
                    {
                        addAmount += victim.hp;
                    }
                    attacker.addExp( addAmount, victim );
                    if( victim.hp < 0 )
                    {
                        victim.hp = 0;
                    }
                    if( victim.hp <= 0 )
                    {
                        victim.die();
                    }
                }
            }
        }
        attacker.finish();
    }

    /**
     * Plays the close-up for a skill between unit_a and unit_b without changing either unit. It
     * always calls clearBattleAssets first, then returns early when GameData.battleAnims is off or
     * either unit is on side 3, so callers reload with loadBattleAssets in every case. Sprites
     * come from the units' typeIds and the background from the level. Stages: ten idle frames, the
     * cast, the effect with the flash and shake of playIntroWithSprites, a ten-frame hit and a
     * twenty-frame drain of the hp bar; every sprite is released at the end.
     */
    public final void runBattle(final Unit unit_a, final Unit unit_b, final int skill_index)
    {
        Sprite attackSprite = null;
        Sprite defendSprite = null;
        Sprite skillSprite = null;
        Sprite bgSprite = null;
        clearBattleAssets();
        if( !GameData.battleAnims )
        {
            return;
        }
        if( unit_a.side == 3 || unit_b.side == 3 )
        {
            return;
        }
        if( GameData.musicOn )
        {
            GameScreen.playMusic( 2 );
        }
        // This damage only drives the HP bar animation and no hp changes in this method. The
        // callers in this class apply the real effect afterwards with applyAttack or
        // applyAreaAttack. A negative value means hp lost: attackBonus 12, defense 10 and power 15
        // give -(10 * 15) / 10 = -15; like the applied damage, the base is at least 1.
        final int damage = -( Math.max( unit_a.attackBonus - unit_b.defense / 4, 1 ) * GameTables.powers[skill_index] ) / 10;
        pauseBriefly();
        // typeId 12 reuses fighter_11's sprite, and typeId 23 is built from its own resource
        // together with fighter_4.
        if( unit_a.typeId == 12 )
        {
            attackSprite = new Sprite( "fighter_11" );
        }
        if( unit_b.typeId == 12 )
        {
            defendSprite = new Sprite( "fighter_11" );
        }
        if( attackSprite == null )
        {
            if( unit_a.typeId != 23 )
            {
                attackSprite = new Sprite( "fighter_" + unit_a.typeId );
            }
            else
            {
                attackSprite = new Sprite( "fighter_" + unit_a.typeId, "fighter_4" );
            }
        }
        if( defendSprite == null )
        {
            if( unit_b.typeId != 23 )
            {
                defendSprite = new Sprite( "fighter_" + unit_b.typeId );
            }
            else
            {
                defendSprite = new Sprite( "fighter_" + unit_b.typeId, "fighter_4" );
            }
        }
        skillSprite = new Sprite( "skill_" + skill_index, "skill_" + GameTables.skillIds[skill_index] );
        // Levels 0, 1, 2, 5, 6 and 7 use background 1, levels 3 and 4 background 3, and every
        // other level background 2.
        switch( GameData.level )
        {
            case 0:
            case 1:
            case 2:
            case 5:
            case 6:
            case 7:
            {
                bgSprite = new Sprite( "bf_bg1" );
                break;
            }
            case 3:
            case 4:
            {
                bgSprite = new Sprite( "bf_bg3" );
                break;
            }
            default:
            {
                bgSprite = new Sprite( "bf_bg2" );
                break;
            }
        }
        bgSprite.setAnim( 0, true );
        int attackerX = 0;
        int attackerY = 0;
        int defenderX = 0;
        int defenderY = 0;
        // A side-1 attacker stands at upper left, 50,90, with the defender at lower right,
        // 126,126; for any other attacker the places are swapped.
        if( unit_a.side == 1 )
        {
            attackerX = 50;
            attackerY = 90;
            defenderX = 126;
            defenderY = 126;
        }
        else
        {
            attackerX = 126;
            attackerY = 126;
            defenderX = 50;
            defenderY = 90;
        }
        attackSprite.setAnim( 0, true );
        defendSprite.setAnim( 0, true );
        for( int i = 0; i < 10; ++i )
        {
            GameScreen.beginFrame();
            BattleGame.screen.clear( 0 );
            drawBattleHud( unit_a, unit_b );
            // Until the hit stage both bars show current hp with no trail.
            drawHpBar( unit_a.hp, unit_a.maxHp, 0, unit_a.side );
            drawHpBar( unit_b.hp, unit_b.maxHp, 0, unit_b.side );
            bgSprite.draw( GameScreen.graphics, 84, 107 );
            attackSprite.draw( GameScreen.graphics, attackerX, attackerY );
            defendSprite.draw( GameScreen.graphics, defenderX, defenderY );
            BattleGame.screen.endDraw();
            attackSprite.update();
            defendSprite.update();
            GameScreen.delay( GameData.frameDelay );
        }
        skillSprite.setAnim( 0, true );
        attackSprite.setAnim( 2, true );
        while( !attackSprite.finished )
        {
            GameScreen.beginFrame();
            BattleGame.screen.clear( 0 );
            drawBattleHud( unit_a, unit_b );
            drawHpBar( unit_a.hp, unit_a.maxHp, 0, unit_a.side );
            drawHpBar( unit_b.hp, unit_b.maxHp, 0, unit_b.side );
            bgSprite.draw( GameScreen.graphics, 84, 107 );
            attackSprite.draw( GameScreen.graphics, attackerX, attackerY );
            defendSprite.draw( GameScreen.graphics, defenderX, defenderY );
            BattleGame.screen.endDraw();
            attackSprite.update();
            defendSprite.update();
            GameScreen.delay( GameData.frameDelay );
        }
        attackSprite.setAnim( 3, true );
        while( !skillSprite.finished )
        {
            GameScreen.beginFrame();
            if( skill_index == 26 )
            {
                BattleGame.screen.tint( GameScreen.randomInt( 0, 255 ), 0, 0 );
            }
            else if( skill_index == 5 )
            {
                BattleGame.screen.tint( 0, 0, GameScreen.randomInt( 0, 255 ) );
            }
            else if( skill_index == 10 )
            {
                BattleGame.screen.tint( 0, GameScreen.randomInt( 0, 255 ), 0 );
            }
            else
            {
                BattleGame.screen.clear( 0 );
            }
            drawBattleHud( unit_a, unit_b );
            drawHpBar( unit_a.hp, unit_a.maxHp, 0, unit_a.side );
            drawHpBar( unit_b.hp, unit_b.maxHp, 0, unit_b.side );
            bgSprite.draw( GameScreen.graphics, 84, 107 );
            attackSprite.draw( GameScreen.graphics, attackerX, attackerY );
            defendSprite.draw( GameScreen.graphics, defenderX, defenderY );
            // The effect plays over whichever of the two is not the side-1 unit, and that unit is
            // redrawn on top of it.
            if( unit_a.side != 1 )
            {
                skillSprite.draw( GameScreen.graphics, attackerX, attackerY );
                attackSprite.draw( GameScreen.graphics, attackerX, attackerY );
            }
            else
            {
                skillSprite.draw( GameScreen.graphics, defenderX, defenderY );
                defendSprite.draw( GameScreen.graphics, defenderX, defenderY );
            }
            if( skill_index == 26 )
            {
                BattleGame.screen.shake( GameScreen.randomInt( -2, 2 ), GameScreen.randomInt( -1, 1 ) );
            }
            else if( skill_index == 5 )
            {
                BattleGame.screen.shake( GameScreen.randomInt( -1, 1 ), GameScreen.randomInt( -2, 2 ) );
            }
            else if( skill_index == 10 )
            {
                BattleGame.screen.shake( GameScreen.randomInt( -2, 0 ), GameScreen.randomInt( -2, 0 ) );
            }
            else
            {
                BattleGame.screen.endDraw();
            }
            attackSprite.update();
            defendSprite.update();
            skillSprite.update();
            GameScreen.delay( GameData.frameDelay );
        }
        attackSprite.setAnim( 4, true );
        defendSprite.setAnim( 5, true );
        for( int i = 0; i < 10; ++i )
        {
            GameScreen.beginFrame();
            BattleGame.screen.clear( 0 );
            drawBattleHud( unit_a, unit_b );
            drawHpBar( unit_a.hp, unit_a.maxHp, 0, unit_a.side );
            // The bar drops to hp + damage with the trail left at current hp, so the loss shows
            // before the drain begins.
            drawHpBar( unit_b.hp + damage, unit_b.maxHp, unit_b.hp, unit_b.side );
            bgSprite.draw( GameScreen.graphics, 84, 107 );
            attackSprite.draw( GameScreen.graphics, attackerX, attackerY );
            defendSprite.draw( GameScreen.graphics, defenderX, defenderY );
            BattleGame.screen.endDraw();
            attackSprite.update();
            defendSprite.update();
            if( attackSprite.finished )
            {
                attackSprite.setAnim( 0, true );
            }
            GameScreen.delay( GameData.frameDelay );
        }
        attackSprite.setAnim( 0, true );
        defendSprite.setAnim( 0, true );
        int hpStep;
        // hpStep is a twentieth of damage and never 0: -15 / 20 is 0 and becomes -1, while -60
        // gives -3, so the trail falls from hp to hp - 57 over the twenty frames.
        if( ( hpStep = damage / 20 ) == 0 )
        {
            --hpStep;
        }
        for( int i = 0; i < 20; ++i )
        {
            GameScreen.beginFrame();
            BattleGame.screen.clear( 0 );
            drawBattleHud( unit_a, unit_b );
            drawHpBar( unit_a.hp, unit_a.maxHp, 0, unit_a.side );
            drawHpBar( unit_b.hp + damage, unit_b.maxHp, unit_b.hp + hpStep * i, unit_b.side );
            bgSprite.draw( GameScreen.graphics, 84, 107 );
            attackSprite.draw( GameScreen.graphics, attackerX, attackerY );
            defendSprite.draw( GameScreen.graphics, defenderX, defenderY );
            BattleGame.screen.endDraw();
            attackSprite.update();
            defendSprite.update();
            GameScreen.delay( GameData.frameDelay );
        }
        attackSprite.release();
        defendSprite.release();
        skillSprite.release();
        bgSprite.release();
    }

    /**
     * True when the cursor is on the unit's own tile or on the tile of any of its 60 path nodes.
     */
    public final boolean isAtTarget(final Unit unit)
    {
        final int targetX = GameData.map.cursorX;
        final int targetY = GameData.map.cursorY;
        if( targetX == unit.x && targetY == unit.y )
        {
            return true;
        }
        for( int i = 0; i < 60; ++i )
        {
            if( unit.pathNodes[i] != null && unit.pathNodes[i].pathX == targetX && unit.pathNodes[i].pathY == targetY )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the six-entry ring menu drawn under the unit and returns the chosen index 0 to 5, or -2
     * on cancel. The starting selection is clamped to 0 to 5. Left plays the current entry's
     * animation for six frames and steps back one; right plays animation selection + 12 for six
     * frames and steps forward; both wrap between 0 and 5. The animation for entry 0 is 6, and for
     * entries 1 to 5 it runs from 11 down to 7.
     */
    public final int selectMenuOption(final Unit unit, int selection)
    {
        if( selection < 0 )
        {
            selection = 0;
        }
        if( selection > 5 )
        {
            selection = 5;
        }
        if( selection == 0 )
        {
            GameData.menuFrame.setAnim( 6, true );
        }
        else if( selection == 5 )
        {
            GameData.menuFrame.setAnim( 7, true );
        }
        else if( selection == 4 )
        {
            GameData.menuFrame.setAnim( 8, true );
        }
        else if( selection == 3 )
        {
            GameData.menuFrame.setAnim( 9, true );
        }
        else if( selection == 2 )
        {
            GameData.menuFrame.setAnim( 10, true );
        }
        else if( selection == 1 )
        {
            GameData.menuFrame.setAnim( 11, true );
        }
        GameScreen.readInput();
        final int unitTileX = unit.x;
        final int unitTileY = unit.y;
        final int drawX = ( unitTileX - GameData.map.viewX ) * 24;
        // One tile, 24 pixels, is added to y so the menu sits below the unit.
        final int drawY = ( unitTileY - GameData.map.viewY ) * 24 + 24;
        while( !GameScreen.isCancelPressed() && !GameScreen.isSelectPressed() )
        {
            GameScreen.beginFrame();
            GameScreen.readInput();
            gameData.update( false );
            GameData.menuFrame.draw( GameScreen.graphics, drawX, drawY );
            BattleGame.screen.endDraw();
            if( GameScreen.isKeyPressed( 64 ) )
            {
                if( selection == 0 )
                {
                    GameData.menuFrame.setAnim( 6, true );
                }
                else if( selection == 5 )
                {
                    GameData.menuFrame.setAnim( 7, true );
                }
                else if( selection == 4 )
                {
                    GameData.menuFrame.setAnim( 8, true );
                }
                else if( selection == 3 )
                {
                    GameData.menuFrame.setAnim( 9, true );
                }
                else if( selection == 2 )
                {
                    GameData.menuFrame.setAnim( 10, true );
                }
                else if( selection == 1 )
                {
                    GameData.menuFrame.setAnim( 11, true );
                }
                for( int i = 0; i < 6; ++i )
                {
                    GameScreen.beginFrame();
                    gameData.update( false );
                    GameData.menuFrame.draw( GameScreen.graphics, drawX, drawY );
                    BattleGame.screen.endDraw();
                    GameData.menuFrame.update();
                    GameScreen.delay( GameData.frameDelay );
                }
                --selection;
            }
            else if( GameScreen.isKeyPressed( 4 ) )
            {
                GameData.menuFrame.setAnim( selection + 12, true );
                for( int i = 0; i < 6; ++i )
                {
                    GameScreen.beginFrame();
                    gameData.update( false );
                    GameData.menuFrame.draw( GameScreen.graphics, drawX, drawY );
                    BattleGame.screen.endDraw();
                    GameData.menuFrame.update();
                    GameScreen.delay( GameData.frameDelay );
                }
                ++selection;
            }
            if( selection > 5 )
            {
                selection = 0;
            }
            if( selection < 0 )
            {
                selection = 5;
            }
            GameScreen.delay( GameData.frameDelay );
        }
        if( GameScreen.isCancelPressed() )
        {
            selection = -2;
        }
        return selection;
    }

    /**
     * Draws the two brown HUD bands of the close-up, top 0 to 34 and bottom 134 to 168, with light
     * edges and a mid-tone fill, plus two word-sprite labels per unit: animation typeId and
     * portrait / 2 + 30 capped at 37. A portrait of 10 gives 35, while 20 gives 40 and is capped
     * to 37. A side-1 attacker is labelled in the top band and its defender in the bottom,
     * otherwise the reverse, matching the rows drawHpBar picks by side.
     */
    public static final void drawBattleHud(final Unit attacker, final Unit defender)
    {
        GameScreen.graphics.setColor( 78, 60, 38 );
        GameScreen.graphics.fillRect( 0, 0, 168, 34 );
        GameScreen.graphics.fillRect( 0, 134, 168, 34 );
        GameScreen.graphics.setColor( 210, 187, 148 );
        GameScreen.graphics.fillRect( 0, 0, 2, 34 );
        GameScreen.graphics.fillRect( 0, 0, 168, 2 );
        GameScreen.graphics.fillRect( 0, 134, 2, 168 );
        GameScreen.graphics.fillRect( 0, 134, 168, 2 );
        GameScreen.graphics.setColor( 149, 124, 85 );
        GameScreen.graphics.fillRect( 2, 2, 164, 30 );
        GameScreen.graphics.fillRect( 2, 136, 164, 30 );
        int attackerPortrait = attacker.portrait / 2 + 30;
        int defenderPortrait = defender.portrait / 2 + 30;
        if( attackerPortrait > 37 )
        {
            attackerPortrait = 37;
        }
        if( defenderPortrait > 37 )
        {
            defenderPortrait = 37;
        }
        if( attacker.side == 1 )
        {
            Unit.wordSprite.setAnim( defender.typeId, true );
            Unit.wordSprite.draw( GameScreen.graphics, 20, 150 );
            Unit.wordSprite.setAnim( defenderPortrait, true );
            Unit.wordSprite.draw( GameScreen.graphics, 90, 150 );
            Unit.wordSprite.setAnim( attacker.typeId, true );
            Unit.wordSprite.draw( GameScreen.graphics, 117, 16 );
            Unit.wordSprite.setAnim( attackerPortrait, true );
            Unit.wordSprite.draw( GameScreen.graphics, 67, 16 );
        }
        else
        {
            Unit.wordSprite.setAnim( defender.typeId, true );
            Unit.wordSprite.draw( GameScreen.graphics, 117, 16 );
            Unit.wordSprite.setAnim( defenderPortrait, true );
            Unit.wordSprite.draw( GameScreen.graphics, 67, 16 );
            Unit.wordSprite.setAnim( attacker.typeId, true );
            Unit.wordSprite.draw( GameScreen.graphics, 20, 150 );
            Unit.wordSprite.setAnim( attackerPortrait, true );
            Unit.wordSprite.draw( GameScreen.graphics, 90, 150 );
        }
    }

    /**
     * Draws an hp bar 156 pixels wide at y 20 for side 1 and y 155 for every other side. scale is
     * hundredths of a pixel per hp: maxHp 120 gives 130, so 60 hp fills 78 pixels. The dark red
     * trail is drawn at displayHp's width first and the bright bar at hp over it, so a trail
     * longer than hp shows the recent loss; displayHp 0 draws no trail. maxHp must be positive.
     */
    public static final void drawHpBar(final int hp, final int maxHp, final int displayHp, final int side)
    {
        int barY = 155;
        if( side == 1 )
        {
            barY = 20;
        }
        final int scale = 15600 / maxHp;
        final int trailWidth = displayHp * scale / 100;
        final int hpWidth = hp * scale / 100;
        GameScreen.graphics.setColor( 38, 35, 25 );
        GameScreen.graphics.fillRect( 6, barY, 156, 7 );
        GameScreen.graphics.setColor( 86, 79, 69 );
        GameScreen.graphics.fillRect( 7, barY + 1, 154, 5 );
        GameScreen.graphics.setColor( 194, 7, 53 );
        GameScreen.graphics.fillRect( 6, barY + 1, trailWidth, 5 );
        GameScreen.graphics.setColor( 253, 35, 0 );
        GameScreen.graphics.fillRect( 6, barY, hpWidth, 7 );
        GameScreen.graphics.setColor( 255, 255, 255 );
        GameScreen.graphics.fillRect( 6, barY + 1, hpWidth, 1 );
        GameScreen.graphics.setColor( 171, 0, 2 );
        GameScreen.graphics.fillRect( 6, barY + 5, hpWidth, 2 );
    }

    public static final void fillBlackRect(final int x, final int y, final int width, final int height)
    {
        GameScreen.graphics.setColor( 0 );
        GameScreen.graphics.fillRect( x, y, width, height );
    }

    /**
     * Plays the close-up for a normal attack with precomputed amounts: damage for the defender and
     * counterDamage for the attacker, each drawn as hp + amount, so a loss is passed negative. No
     * hp is changed here. Like runBattle it clears the battle assets first and stops early when
     * animations are off or a side-3 unit is involved. After the attack and drain stages, a
     * nonzero counterDamage adds the defender's counterattack with the same stages on the
     * attacker's bar.
     */
    public static final void playBattleAnimation(final Unit unit_a, final Unit unit_b, final int damage, final int counterDamage)
    {
        clearBattleAssets();
        if( !GameData.battleAnims )
        {
            return;
        }
        if( unit_a.side == 3 || unit_b.side == 3 )
        {
            return;
        }
        pauseBriefly();
        if( GameData.musicOn )
        {
            GameScreen.playMusic( 2 );
        }
        Sprite attackerSprite = null;
        Sprite defenderSprite = null;
        Sprite bgSprite;
        if( unit_a.typeId == 12 )
        {
            attackerSprite = new Sprite( "fighter_11" );
        }
        if( unit_b.typeId == 12 )
        {
            defenderSprite = new Sprite( "fighter_11" );
        }
        if( attackerSprite == null )
        {
            if( unit_a.typeId != 23 )
            {
                attackerSprite = new Sprite( "fighter_" + unit_a.typeId );
            }
            else
            {
                attackerSprite = new Sprite( "fighter_" + unit_a.typeId, "fighter_4" );
            }
        }
        if( defenderSprite == null )
        {
            if( unit_b.typeId != 23 )
            {
                defenderSprite = new Sprite( "fighter_" + unit_b.typeId );
            }
            else
            {
                defenderSprite = new Sprite( "fighter_" + unit_b.typeId, "fighter_4" );
            }
        }
        switch( GameData.level )
        {
            case 0:
            case 1:
            case 2:
            case 5:
            case 6:
            case 7:
            {
                bgSprite = new Sprite( "bf_bg1" );
                break;
            }
            case 3:
            case 4:
            {
                bgSprite = new Sprite( "bf_bg3" );
                break;
            }
            default:
            {
                bgSprite = new Sprite( "bf_bg2" );
                break;
            }
        }
        bgSprite.setAnim( 0, true );
        int attackerX = 0;
        int attackerY = 0;
        int defenderX = 0;
        int defenderY = 0;
        if( unit_a.side == 1 )
        {
            attackerX = 50;
            attackerY = 90;
            defenderX = 126;
            defenderY = 126;
        }
        else
        {
            attackerX = 126;
            attackerY = 126;
            defenderX = 50;
            defenderY = 90;
        }
        attackerSprite.setAnim( 0, true );
        defenderSprite.setAnim( 0, true );
        for( int i = 0; i < 10; ++i )
        {
            GameScreen.beginFrame();
            BattleGame.screen.clear( 0 );
            drawBattleHud( unit_a, unit_b );
            drawHpBar( unit_a.hp, unit_a.maxHp, 0, unit_a.side );
            drawHpBar( unit_b.hp, unit_b.maxHp, 0, unit_b.side );
            bgSprite.draw( GameScreen.graphics, 84, 107 );
            attackerSprite.draw( GameScreen.graphics, attackerX, attackerY );
            defenderSprite.draw( GameScreen.graphics, defenderX, defenderY );
            BattleGame.screen.endDraw();
            attackerSprite.update();
            defenderSprite.update();
            GameScreen.delay( GameData.frameDelay );
        }
        attackerSprite.setAnim( 1, true );
        defenderSprite.setAnim( 0, true );
        while( !attackerSprite.finished )
        {
            GameScreen.beginFrame();
            BattleGame.screen.clear( 0 );
            drawBattleHud( unit_a, unit_b );
            drawHpBar( unit_a.hp, unit_a.maxHp, 0, unit_a.side );
            drawHpBar( unit_b.hp, unit_b.maxHp, 0, unit_b.side );
            bgSprite.draw( GameScreen.graphics, 84, 107 );
            attackerSprite.draw( GameScreen.graphics, attackerX, attackerY );
            defenderSprite.draw( GameScreen.graphics, defenderX, defenderY );
            BattleGame.screen.endDraw();
            attackerSprite.update();
            defenderSprite.update();
            GameScreen.delay( GameData.frameDelay );
        }
        defenderSprite.setAnim( 5, true );
        for( int i = 0; i < 10; ++i )
        {
            GameScreen.beginFrame();
            BattleGame.screen.clear( 0 );
            drawBattleHud( unit_a, unit_b );
            drawHpBar( unit_a.hp, unit_a.maxHp, 0, unit_a.side );
            drawHpBar( unit_b.hp + damage, unit_b.maxHp, unit_b.hp, unit_b.side );
            bgSprite.draw( GameScreen.graphics, 84, 107 );
            attackerSprite.draw( GameScreen.graphics, attackerX, attackerY );
            defenderSprite.draw( GameScreen.graphics, defenderX, defenderY );
            BattleGame.screen.endDraw();
            defenderSprite.update();
            GameScreen.delay( GameData.frameDelay );
        }
        attackerSprite.setAnim( 0, true );
        defenderSprite.setAnim( 0, true );
        int hpStep;
        // Same stepping as runBattle: an amount smaller than 20 in size still moves the trail 1 hp
        // per frame.
        if( ( hpStep = damage / 20 ) == 0 )
        {
            --hpStep;
        }
        for( int i = 0; i < 20; ++i )
        {
            GameScreen.beginFrame();
            BattleGame.screen.clear( 0 );
            drawBattleHud( unit_a, unit_b );
            drawHpBar( unit_a.hp, unit_a.maxHp, 0, unit_a.side );
            drawHpBar( unit_b.hp + damage, unit_b.maxHp, unit_b.hp + hpStep * i, unit_b.side );
            bgSprite.draw( GameScreen.graphics, 84, 107 );
            attackerSprite.draw( GameScreen.graphics, attackerX, attackerY );
            defenderSprite.draw( GameScreen.graphics, defenderX, defenderY );
            BattleGame.screen.endDraw();
            attackerSprite.update();
            defenderSprite.update();
            GameScreen.delay( GameData.frameDelay );
        }
        if( counterDamage != 0 )
        {
            attackerSprite.setAnim( 0, true );
            defenderSprite.setAnim( 1, true );
            while( !defenderSprite.finished )
            {
                GameScreen.beginFrame();
                BattleGame.screen.clear( 0 );
                drawBattleHud( unit_a, unit_b );
                drawHpBar( unit_a.hp, unit_a.maxHp, 0, unit_a.side );
                drawHpBar( unit_b.hp + damage, unit_b.maxHp, 0, unit_b.side );
                bgSprite.draw( GameScreen.graphics, 84, 107 );
                attackerSprite.draw( GameScreen.graphics, attackerX, attackerY );
                defenderSprite.draw( GameScreen.graphics, defenderX, defenderY );
                BattleGame.screen.endDraw();
                attackerSprite.update();
                defenderSprite.update();
                GameScreen.delay( GameData.frameDelay );
            }
            attackerSprite.setAnim( 5, true );
            for( int i = 0; i < 10; ++i )
            {
                GameScreen.beginFrame();
                BattleGame.screen.clear( 0 );
                drawBattleHud( unit_a, unit_b );
                // The attacker's bar now shows hp + counterDamage with the trail at current hp,
                // while the defender's bar stays at its reduced value with no trail.
                drawHpBar( unit_a.hp + counterDamage, unit_a.maxHp, unit_a.hp, unit_a.side );
                drawHpBar( unit_b.hp + damage, unit_b.maxHp, 0, unit_b.side );
                bgSprite.draw( GameScreen.graphics, 84, 107 );
                attackerSprite.draw( GameScreen.graphics, attackerX, attackerY );
                defenderSprite.draw( GameScreen.graphics, defenderX, defenderY );
                BattleGame.screen.endDraw();
                attackerSprite.update();
                GameScreen.delay( GameData.frameDelay );
            }
            int counterStep;
            if( ( counterStep = counterDamage / 20 ) == 0 )
            {
                --counterStep;
            }
            attackerSprite.setAnim( 0, true );
            defenderSprite.setAnim( 0, true );
            for( int i = 0; i < 20; ++i )
            {
                GameScreen.beginFrame();
                BattleGame.screen.clear( 0 );
                drawBattleHud( unit_a, unit_b );
                drawHpBar( unit_a.hp + counterDamage, unit_a.maxHp, unit_a.hp + counterStep * i, unit_a.side );
                drawHpBar( unit_b.hp + damage, unit_b.maxHp, 0, unit_b.side );
                bgSprite.draw( GameScreen.graphics, 84, 107 );
                attackerSprite.draw( GameScreen.graphics, attackerX, attackerY );
                defenderSprite.draw( GameScreen.graphics, defenderX, defenderY );
                BattleGame.screen.endDraw();
                attackerSprite.update();
                defenderSprite.update();
                GameScreen.delay( GameData.frameDelay );
            }
        }
        attackerSprite.release();
        defenderSprite.release();
        bgSprite.release();
    }

    /**
     * Shows the logo image, presents it and waits two seconds; a missing image is printed and
     * skipped.
     */
    public final void showLogo()
    {
        try
        {
            final Image img = Image.createImage( "/logo3.png" );
            GameScreen.graphics.drawImage( img, 0, 0, 0 );
            screen.endDraw();
            GameScreen.beginFrame();
            GameScreen.delay( 2000 );
        }
        catch( final Exception e )
        {
            e.printStackTrace();
        }
    }

    /**
     * Writes smsLevel into the single-byte record of "YBTX_SMS". A store with no records first
     * gets one added, which is expected to receive id 1, the id setRecord then overwrites.
     */
    public static final void saveSmsFlag()
    {
        try
        {
            final RecordStore store = RecordStore.openRecordStore( "YBTX_SMS", true );
            final byte[] data = new byte[1];
            if( store.getNumRecords() == 0 )
            {
                store.addRecord( data, 0, 1 );
            }
            data[0] = smsLevel;
            store.setRecord( 1, data, 0, data.length );
        }
        catch( final Exception e )
        {
            e.printStackTrace();
        }
    }

    /**
     * Reads the stored flag back into smsLevel; while no record exists the current value is kept.
     */
    public static final void loadSmsFlag()
    {
        try
        {
            final RecordStore store = RecordStore.openRecordStore( "YBTX_SMS", true );
            if( store.getNumRecords() < 1 )
            {
                return;
            }
            final byte[] data = new byte[1];
            store.getRecord( 1, data, 0 );
            smsLevel = data[0];
        }
        catch( final Exception e )
        {
            e.printStackTrace();
        }
    }

    /**
     * Runs before each level and asks for payment when smsLevel is below GameData.level. The
     * prompt waits, polling input, for cancel or select. Cancel, or a false result from
     * PaymentChecker.check, sets stopRequested and exitRequested, so runGameLoop returns to the
     * title. A successful payment raises smsLevel by 2 and stores it.
     */
    public static final void checkPaymentPrompt()
    {
        loadSmsFlag();
        System.out.println( "Check SMS:" + smsLevel + " Level:" + GameData.level );
        if( smsLevel < GameData.level )
        {
            System.out.println( "Get SMS." );
            screen.clear( 0 );
            GameScreen.graphics.setColor( 16777215 );
            GameScreen.graphics.drawString( "继续游戏需要付费", 0, 0, 0 );
            GameScreen.graphics.drawString( "2元（10元封顶，超", 0, 18, 0 );
            GameScreen.graphics.drawString( "过不收费），通过", 0, 36, 0 );
            GameScreen.graphics.drawString( "短信发送，不含通", 0, 54, 0 );
            GameScreen.graphics.drawString( "讯费。", 0, 72, 0 );
            GameScreen.graphics.drawString( "您是否同意支付？", 0, 90, 0 );
            GameScreen.graphics.drawString( "否", 0, 150, 0 );
            GameScreen.graphics.drawString( "是", 152, 150, 0 );
            screen.endDraw();
            GameScreen.readInput();
            while( !GameScreen.isCancelPressed() && !GameScreen.isSelectPressed() )
            {
                GameScreen.readInput();
                Thread.yield();
            }
            if( !GameScreen.isSelectPressed() )
            {
                GameData.stopRequested = true;
                BattleGame.exitRequested = true;
                return;
            }
            if( !PaymentChecker.check( "130", 3 ) )
            {
                GameData.stopRequested = true;
                BattleGame.exitRequested = true;
                return;
            }
            smsLevel += 2;
            saveSmsFlag();
            GameScreen.readInput();
        }
    }

    /**
     * Saves the match into "YBTX_3" as three records: a 141-byte header, the map tiles, and 45
     * bytes per unit. Saving is refused once any side-0 unit has acted this turn, and the player
     * confirms before the old save is overwritten. Most fields are cast to one byte; gold and
     * experience take four bytes high first and hp-type stats two. A value outside a byte's range
     * does not come back as saved: 200 of an item reads back as -56.
     */
    public static final void saveGame()
    {
        byte unitCount = 0;
        for( Unit unit = GameData.unitList.next; unit != null; unit = unit.next )
        {
            unitCount++;
            if( unit.side == 0 && unit.acted )
            {
                GameData.script.showText( "只能在回合开始时存档。" );
                return;
            }
        }
        if( menuManager.showDialog( messageBox, "存储进度将覆盖以前的进度，要覆盖吗？", true ) )
        {
            RecordStore srStore = null;
            try
            {
                srStore = RecordStore.openRecordStore( "YBTX_3", true );
                System.out.println( "NowRmsID:" + srStore.getNumRecords() );
                final byte[] saveTemp = new byte[141];
                // A new store first gets three one-byte records, so ids 1 to 3 exist for the
                // setRecord calls.
                if( srStore.getNumRecords() == 0 )
                {
                    srStore.addRecord( saveTemp, 0, 1 );
                    srStore.addRecord( saveTemp, 0, 1 );
                    srStore.addRecord( saveTemp, 0, 1 );
                }
                // Header layout: 0 level, 1 and 2 map size, 3 turn, 4 unit count, 5 to 8 gold, 9
                // to 85 the 77 item counts, 86 to 115 the script's ten xs, ys and flags, 116 to
                // 118 zero, 119 to 122 view and cursor, 123 to 125 treasure, 126 to 140 five x, y
                // and id triples.
                saveTemp[0] = (byte)GameData.level;
                saveTemp[1] = (byte)GameData.map.width;
                saveTemp[2] = (byte)GameData.map.height;
                saveTemp[3] = (byte)GameData.turn;
                saveTemp[4] = unitCount;
                // Gold is split high byte first: 1000 is 0x000003E8, stored as 0, 0, 3 and 0xE8,
                // and bytesToInt rebuilds 1000.
                saveTemp[5] = (byte)( ( Unit.gold >> 24 ) & 0xFF );
                saveTemp[6] = (byte)( ( Unit.gold >> 16 ) & 0xFF );
                saveTemp[7] = (byte)( ( Unit.gold >> 8 ) & 0xFF );
                saveTemp[8] = (byte)( Unit.gold & 0xFF );
                for( int i = 9; i < 86; ++i )
                {
                    saveTemp[i] = (byte)Unit.itemCounts[i - 9];
                }
                for( int i = 86; i < 96; ++i )
                {
                    saveTemp[i] = (byte)GameData.script.xs[i - 86];
                }
                for( int i = 96; i < 106; ++i )
                {
                    saveTemp[i] = (byte)GameData.script.ys[i - 96];
                }
                for( int i = 106; i < 116; ++i )
                {
                    saveTemp[i] = GameData.script.flags[i - 106];
                }
                saveTemp[116] = (byte)0;
                saveTemp[117] = (byte)0;
                saveTemp[118] = (byte)0;
                saveTemp[119] = (byte)GameData.map.viewX;
                saveTemp[120] = (byte)GameData.map.viewY;
                saveTemp[121] = (byte)GameData.map.cursorX;
                saveTemp[122] = (byte)GameData.map.cursorY;
                saveTemp[123] = (byte)GameData.treasureX;
                saveTemp[124] = (byte)GameData.treasureY;
                saveTemp[125] = (byte)GameData.treasureType;
                int j = 0;
                for( int i = 126; i < 141; i += 3 )
                {
                    saveTemp[i + 0] = (byte)GameData.itemX[j];
                    saveTemp[i + 1] = (byte)GameData.itemY[j];
                    saveTemp[i + 2] = (byte)GameData.itemIds[j++];
                }
                srStore.setRecord( 1, saveTemp, 0, saveTemp.length );
                srStore.setRecord( 2, GameData.map.tiles, 0, GameData.map.tiles.length );
                final byte[] unitSave = new byte[45 * unitCount];
                Unit unit = GameData.unitList.next;
                for( int i = 0; i < unitCount; ++i )
                {
                    // Unit layout from base: 0 id, 1 typeId, 2 side, 3 acted, 4 anim, 5
                    // spriteIndex, 6 portrait, 7 to 14 experience and nextExp, 15 to 26 hp, maxHp,
                    // mp, maxMp, attackBonus and defense at two bytes each, 27 and 28 the two
                    // ranges, 29 and 30 draw offsets, 31 and 32 the tile, 33 and 34 turn and rest
                    // counts, 35 to 44 the skills.
                    final int base = i * 45;
                    unitSave[base + 0] = unit.id;
                    unitSave[base + 1] = (byte)unit.typeId;
                    unitSave[base + 2] = (byte)unit.side;
                    if( unit.acted )
                    {
                        unitSave[base + 3] = 1;
                    }
                    else
                    {
                        unitSave[base + 3] = 0;
                    }
                    unitSave[base + 4] = (byte)unit.anim;
                    unitSave[base + 5] = (byte)unit.spriteIndex;
                    unitSave[base + 6] = unit.portrait;
                    unitSave[base + 7] = (byte)( ( unit.experience >> 24 ) & 0xFF );
                    unitSave[base + 8] = (byte)( ( unit.experience >> 16 ) & 0xFF );
                    unitSave[base + 9] = (byte)( ( unit.experience >> 8 ) & 0xFF );
                    unitSave[base + 10] = (byte)( unit.experience & 0xFF );
                    unitSave[base + 11] = (byte)( ( unit.nextExp >> 24 ) & 0xFF );
                    unitSave[base + 12] = (byte)( ( unit.nextExp >> 16 ) & 0xFF );
                    unitSave[base + 13] = (byte)( ( unit.nextExp >> 8 ) & 0xFF );
                    unitSave[base + 14] = (byte)( unit.nextExp & 0xFF );
                    unitSave[base + 15] = (byte)( ( unit.hp >> 8 ) & 0xFF );
                    unitSave[base + 16] = (byte)( unit.hp & 0xFF );
                    unitSave[base + 17] = (byte)( ( unit.maxHp >> 8 ) & 0xFF );
                    unitSave[base + 18] = (byte)( unit.maxHp & 0xFF );
                    unitSave[base + 19] = (byte)( ( unit.mp >> 8 ) & 0xFF );
                    unitSave[base + 20] = (byte)( unit.mp & 0xFF );
                    unitSave[base + 21] = (byte)( ( unit.maxMp >> 8 ) & 0xFF );
                    unitSave[base + 22] = (byte)( unit.maxMp & 0xFF );
                    unitSave[base + 23] = (byte)( ( unit.attackBonus >> 8 ) & 0xFF );
                    unitSave[base + 24] = (byte)( unit.attackBonus & 0xFF );
                    unitSave[base + 25] = (byte)( ( unit.defense >> 8 ) & 0xFF );
                    unitSave[base + 26] = (byte)( unit.defense & 0xFF );
                    unitSave[base + 27] = (byte)unit.moveRange;
                    unitSave[base + 28] = (byte)unit.attackRange;
                    unitSave[base + 29] = unit.drawX;
                    unitSave[base + 30] = unit.drawY;
                    unitSave[base + 31] = (byte)unit.x;
                    unitSave[base + 32] = (byte)unit.y;
                    unitSave[base + 33] = (byte)unit.turnCount;
                    unitSave[base + 34] = (byte)unit.restCount;
                    for( int m = 0; m < 10; ++m )
                    {
                        unitSave[base + 35 + m] = unit.skills[m];
                    }
                    unit = unit.next;
                }
                srStore.setRecord( 3, unitSave, 0, unitSave.length );
                srStore.closeRecordStore();
            }
            catch( final Exception e )
            {
                // A failure closes the store if it was opened and shows the failure message
                // instead of the completion one.
                e.printStackTrace();
                closeStore( srStore );
                menuManager.showDialog( messageBox, "保存失败。" );
                return;
            }
            menuManager.showDialog( messageBox, "保存完毕。" );
        }
    }

    /**
     * Closes a store that a failed read or write left open.
     */
    private static void closeStore(final RecordStore store)
    {
        try
        {
            if( store != null )
            {
                store.closeRecordStore();
            }
        }
        catch( final Exception e )
        {
            e.printStackTrace();
        }
    }

    /**
     * Restores the match written by saveGame. retry true skips the confirmation, as startBattle
     * uses it. An empty store shows a message and changes nothing. Otherwise the game data is
     * reset; the header restores level, turn, gold, items and script values; the level's map and
     * script are loaded; and the saved tiles, view, cursor, treasure, map items and units follow.
     * The map is rebuilt afterwards whether loading succeeded or an exception was printed.
     */
    public static final void loadGame(boolean retry)
    {
        if( !retry )
        {
            if( !menuManager.showDialog( messageBox, "要读取当前进度吗？", true ) )
            {
                return;
            }
        }
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore( "YBTX_3", true );
            System.out.println( "SrNum:" + store.getNumRecords() );
            System.out.println( "SrID:" + store.getNextRecordID() );
            if( store.getNumRecords() < 1 )
            {
                store.closeRecordStore();
                menuManager.showDialog( messageBox, "没有任何进度可以读取。" );
                return;
            }
            gameData.reset();
            final byte[] s3 = new byte[141];
            store.getRecord( 1, s3, 0 );
            GameData.level = s3[0];
            GameData.turn = s3[3];
            final byte unitCount = s3[4];
            Unit.gold = bytesToInt( s3[5], s3[6], s3[7], s3[8] );
            for( int i = 9; i < 86; ++i )
            {
                Unit.itemCounts[i - 9] = s3[i];
            }
            for( int i = 86; i < 96; ++i )
            {
                GameData.script.xs[i - 86] = s3[i];
            }
            for( int i = 96; i < 106; ++i )
            {
                GameData.script.ys[i - 96] = s3[i];
            }
            for( int i = 106; i < 116; ++i )
            {
                GameData.script.flags[i - 106] = s3[i];
            }
            GameData.map.loadLevel( GameData.level );
            GameData.script.clear();
            GameData.script.load( "/sp" + GameData.level + ".bcp" );
            // Read after loadLevel and the script load, so the saved tiles are the last values
            // written into the tile array.
            store.getRecord( 2, GameData.map.tiles, 0 );
            GameData.map.viewX = s3[119];
            GameData.map.viewY = s3[120];
            GameData.map.cursorX = s3[121];
            GameData.map.cursorY = s3[122];
            GameData.treasureX = s3[123];
            GameData.treasureY = s3[124];
            GameData.treasureType = s3[125];
            int j = 0;
            for( int i2 = 126; i2 < 141; i2 += 3 )
            {
                GameData.itemX[j] = s3[i2 + 0];
                GameData.itemY[j] = s3[i2 + 1];
                GameData.itemIds[j++] = s3[i2 + 2];
            }
            final byte[] unitData = new byte[45 * unitCount];
            store.getRecord( 3, unitData, 0 );
            for( int i3 = 0; i3 < unitCount; ++i3 )
            {
                final int base = i3 * 45;
                // Units are recreated through addUnit from typeId, side and the id as a decimal
                // string, then every saved field is written over; reloadPortrait runs before
                // portrait itself is overwritten.
                final Unit unit = gameData.addUnit( unitData[base + 1], unitData[base + 2], "" + unitData[base + 0] );
                if( unitData[base + 3] != 0 )
                {
                    unit.acted = true;
                }
                else
                {
                    unit.acted = false;
                }
                unit.anim = unitData[base + 4];
                unit.spriteIndex = unitData[base + 5];
                unit.reloadPortrait( 1 );
                unit.portrait = unitData[base + 6];
                unit.experience = bytesToInt( unitData[base + 7], unitData[base + 8], unitData[base + 9], unitData[base + 10] );
                unit.nextExp = bytesToInt( unitData[base + 11], unitData[base + 12], unitData[base + 13], unitData[base + 14] );
                // Stats come back as unsigned 16-bit values: bytes 0x01 and 0x2C give 300.
                unit.hp = bytesToShort( unitData[base + 15], unitData[base + 16] );
                unit.maxHp = bytesToShort( unitData[base + 17], unitData[base + 18] );
                unit.mp = bytesToShort( unitData[base + 19], unitData[base + 20] );
                unit.maxMp = bytesToShort( unitData[base + 21], unitData[base + 22] );
                unit.attackBonus = bytesToShort( unitData[base + 23], unitData[base + 24] );
                unit.defense = bytesToShort( unitData[base + 25], unitData[base + 26] );
                unit.moveRange = unitData[base + 27];
                unit.attackRange = unitData[base + 28];
                unit.drawX = unitData[base + 29];
                unit.drawY = unitData[base + 30];
                unit.x = unitData[base + 31];
                unit.y = unitData[base + 32];
                unit.turnCount = unitData[base + 33];
                unit.restCount = unitData[base + 34];
                for( int tx = 0; tx < 10; ++tx )
                {
                    unit.skills[tx] = unitData[tx + base + 35];
                }
            }
            store.closeRecordStore();
        }
        catch( final Exception e )
        {
            e.printStackTrace();
            closeStore( store );
        }
        GameData.map.rebuild();
        pauseBriefly();
    }

    /**
     * Requests garbage collection and blocks the calling thread for 300 ms; an interrupt only ends
     * the wait early.
     */
    public static final void pauseBriefly()
    {
        System.gc();
        try
        {
            Thread.sleep( 300L );
        }
        catch( final Exception ex )
        {}
    }

    /**
     * Rebuilds a big-endian int; masking each byte with 0xFF stops sign extension, so a stored
     * 0xE8 adds 232, not -24.
     */
    public static final int bytesToInt(final byte p1, final byte p2, final byte p3, final byte p4)
    {
        return ( ( p1 & 0xFF ) << 24 ) + ( ( p2 & 0xFF ) << 16 ) + ( ( p3 & 0xFF ) << 8 ) + ( p4 & 0xFF );
    }

    /**
     * Rebuilds an unsigned 16-bit value from 0 to 65535, high byte first.
     */
    public static final int bytesToShort(final byte p1, final byte p2)
    {
        return ( ( p1 & 0xFF ) << 8 ) + ( p2 & 0xFF );
    }
}
