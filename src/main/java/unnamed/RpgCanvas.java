package unnamed;

import com.nokia.mid.ui.FullCanvas;

import app.SmsSender;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * 游戏画布
 */
public final class RpgCanvas extends FullCanvas implements Runnable, GameListener {

    // 加载状态和角色死亡标记
    private byte loadStep;                // 加载阶段计数
    /**
     * Set by endBattle on a lost fight; paint then overlays the defeat message, and the next
     * confirm on the result screen returns to the main menu.
     */
    private boolean defeated = false;     // 角色战败标记
    /**
     * Raised when a chosen battle skill costs more than the actor's current mana (slot 4);
     * paintBattle shows a message while it is set, and handleBattleKey spends the next key only on
     * clearing it.
     */
    private boolean notEnoughMana = false; // 法力不足标记

    private static final boolean debugEnabled = false;
    /**
     * Characters per dialogue line: the constructor divides 210 pixels by the width of a CJK
     * glyph, falling back to 12. handleMenuKey pages dialogue two lines at a time, so with a
     * 14-pixel glyph a line holds 15 characters and a page 30.
     */
    public static byte fontCharSize;       // 每行可显示的字数

    // 存储游戏内文本资源
    private String[] textLines;
    private String[] errorLines;

    // 游戏状态控制
    private Image backgroundImage;         // 游戏背景
    /**
     * One TileMap per area of the current chapter, rebuilt by loadStage; currentStage selects the
     * one drawn and scripted, and saveGame writes the state of every entry.
     */
    private static TileMap[] stages;       // 游戏关卡
    private static byte currentStage;      // 当前关卡索引
    /**
     * Loaded once by loadManSprite before the splash frames; it supplies party, effect, icon and
     * portrait frames for the menus and battle.
     */
    static SpriteSheet spriteSheet;         // 精灵表
    /**
     * Chapter-specific enemy frames, created by loadStage only for chapters other than 0; battle
     * sprites 9 and 16 are cut from it at frames enemyType and enemyType + 1.
     */
    private static SpriteSheet enemySheet;   // 敌人精灵表

    // 玩家位置和状态
    byte playerX;
    /**
     * With playerX, the player's tile in the current stage. Both are bytes, and the save record
     * stores each in one byte.
     */
    byte playerY;
    /**
     * Position the player has settled on after a move; canTrigger refuses every event while these
     * differ from playerX and playerY, so events wait for a completed step.
     */
    static byte lastX;
    static byte lastY;
    /**
     * Facing and walk frame: the even values 0, 2, 4 and 6 are standing left, up, right and down,
     * and the odd value one above each is the stepping frame shown for one frameDelay during a
     * move. The confirm key uses the even values to find the tile in front.
     */
    static byte playerDir;
    /**
     * Area count read from the chapter resource; saveGame and loadGame loop over exactly this many
     * stages.
     */
    private static byte stageCount;
    /**
     * Tile in front of the player when confirm was pressed, matched by condition type 3; reset to
     * -1 when a stage loads and whenever an event fires.
     */
    private static byte targetX;
    private static byte targetY;
    /**
     * Enemy index of the fight just won, set when its result screen closes and matched by
     * condition type 5; cleared to -1 together with the looked-at tile.
     */
    private static byte triggerId;
    /**
     * Text of the task page, replaced by event action 19 and written to its own save record with
     * writeUTF.
     */
    private static String taskName;

    // 游戏事件和交互标记
    static byte cachedScrollX;
    /**
     * These cache fields are reset to -1 by loadStage, startBattle and the object-changing event
     * actions 10 and 11.
     */
    static byte cachedScrollY;
    static byte cachedFloorId;
    /**
     * True from a stage load or stage change until the first trigger pass after it. Condition type
     * 1 passes only while it is set, so such events fire on arrival, and handleKey processes the
     * idle key -1000 while it is set so that pass runs without any key press.
     */
    private static boolean stepPending;

    // 菜单状态定义
    private static final int MENU_MAP = 0;
    /**
     * Sub-screens while gameState is STATE_MAP, kept in menuState; handleMenuKey and paintGame
     * switch on the same values. MENU_ITEM_DETAIL is also opened from the battle item list.
     */
    private static final int MENU_SYSTEM = 1;
    private static final int MENU_CHARACTER = 2;
    private static final int MENU_STATUS = 3;
    private static final int MENU_ITEMS = 4;
    private static final int MENU_ITEM_USE = 5;
    private static final int MENU_SPELLS = 6;
    private static final int MENU_SPELL_TARGET = 7;
    private static final int MENU_TASK = 8;
    private static final int MENU_SHOP = 9;
    private static final int MENU_ITEM_DETAIL = 10;
    private static final int MENU_EQUIPMENT = 11;

    // 游戏核心控制
    private static byte menuState;
    /**
     * Event of the current stage being executed, or -1. While it is 0 or more, map keys only
     * advance dialogue-type actions and runTriggers starts nothing new.
     */
    byte eventIndex;
    /**
     * Position inside eventActions[eventIndex]; runEvents advances it and stops on actions that
     * wait for a key.
     */
    static byte eventStep;
    /**
     * 1 or 2 members, set by resetGame, event action 21 and loadGame. Member pickers only allow
     * member 1 when it is 2.
     */
    private static byte partySize;
    /**
     * Reused cursor: the dialogue page within the current text, and on the item-use page the
     * member (0 or 1) receiving the item. runEvents resets it to 0 at every action.
     */
    static byte subSelect;

    // 角色数据
    private static short[] stats = new short[32]; // 属性数据
    /**
     * Steps since the last fight. The encounter test is randomInt(6) < stepCount / 6, so below 6
     * steps no fight can start, from 6 to 11 the chance is 1 in 6 per step, and from 36 on every
     * step starts one. It drops to -5 after a successful roll and on stage changes.
     */
    private static byte stepCount = 0;            // 步数统计
    private static final byte PARAM_A = 5;
    private static final byte PARAM_B = 6;
    /**
     * Starting values copied to stats[0..19] by resetGame: ten slots for member 0 followed by ten
     * for member 1, both beginning at level 10.
     */
    private static short[] statDefaults = {10, 200, 200, 120, 120, 10, 10, 80, 10, 10, 10, 110, 110, 110, 110, 125, 20, 115, 10, 25};

    // 菜单和物品管理
    private static byte optionCursor;     // 选项游标
    /**
     * Highlighted row of the current list. optionCursor, declared above, is a separate shared
     * cursor: the menu row, the member shown on the status, equipment and spell pages, the shop
     * category, or -1 and -2 while the save messages show.
     */
    private static byte listIndex;        // 列表索引
    /**
     * Chapter loaded by loadStage; it picks resources, escape rules, portrait offsets and the
     * autosave slot.
     */
    static byte chapterId;
    private static final byte PARAM_C = 4;
    /**
     * Item or skill id under the list cursor, read by the item-use, spell and spell-target
     * screens.
     */
    private static byte selectedId;       // 当前选中 ID
    /**
     * Member chosen on the out-of-battle spell target page, 0 or 1.
     */
    private static byte targetIndex;      // 目标索引
    /**
     * 1 only while the chapter-end autosave runs, so paintGame shows its message over the map.
     */
    private static byte autoSaving;       // 自动保存标记
    /**
     * 1 when the item detail page was opened from the shop, 0 when it came from the battle item
     * list; closing the page returns to where it came from.
     */
    private static byte shopMode;         // 商店模式
    private static byte shopItem;         // 当前商品
    /**
     * Title menu row 0-5: new game, load, sound, help, about, exit. Row 1 is skipped while no save
     * store exists.
     */
    private static byte mainMenuIndex;    // 主菜单选项
    /**
     * Black-stripe transition level 0-4; paint draws drawFadeLines on top of everything whenever
     * it is above 0.
     */
    private static byte fadeStep = 0;     // 黑屏过渡阶段

    /**
     * Story switches read by condition type 4 and written by event action 2. resetGame clears 0-9
     * and loadStage clears 10-63, so only the first ten carry over between chapters.
     */
    private static boolean[] flags = new boolean[64]; // 游戏标志位
    /**
     * Owned count per item id. Entry 0 absorbs the empty slot when something is equipped over
     * nothing; event and drop gains stop at 99.
     */
    private static byte[] itemCounts = new byte[32]; // 物品数量
    /**
     * Equipped item ids, three per member: weapon, body and accessory at 0-2 for member 0 and 3-5
     * for member 1, with 0 meaning empty. getStat adds their bonuses.
     */
    private static byte[] equipped = new byte[6];    // 装备状态
    static boolean initialized = true;                // 初始化标记

    // 技能、经验与价格数据
    private static short money;                      // 玩家金钱
    /**
     * Item ids shown in the current inventory or shop list; rebuilt by openItemMenu, by tab
     * changes and, for shops, on every paint by drawItemPage.
     */
    private static byte[] listItems;                  // 当前显示的物品列表
    /**
     * One byte per skill id 0-13, 1 meaning usable. Ids 1-6 belong to member 0 and 7-13 to member
     * 1.
     */
    private static byte[] skillUnlocked = new byte[14]; // 技能解锁标记
    /**
     * levelUp scales gains by fibonacci[level - 1] / fibonacci[level]; levels stop at 20, so index
     * 20 is the highest read.
     */
    private static final short[] fibonacci = { 1,1,2,3,5,8,13,21,34,55,89,144,233,377,610,987,1597,2584,4181,6765,10946,17711 }; // 斐波那契数列
    /**
     * With listEnd, item id ranges per category: weapons 1-8, body 9-14, accessories 15-19 and
     * medicine 20-29, with the fifth pair used for the sell list. drawItemInfo picks icons from
     * the same id ranges.
     */
    private byte[] listStart = { 1, 9, 15, 20, 1 }; // 每菜单项起始物品索引
    private byte[] listEnd   = { 8, 14, 19, 29, 30 }; // 每菜单项结束物品索引
    /**
     * Shop titles indexed by the category held in optionCursor; category 4 sells at half price and
     * the rest buy.
     */
    private String[] shopCategories = {
            "购买武器", "购买衣服", "购买饰品", "购买药草", "出售物品"
    }; // 商店种类名称

    /**
     * Indexed by item id; entry 0 is the empty name shown for an unequipped slot.
     */
    private static String[] itemNames = {
            "", "刀", "铜管", "木杖", "智虹杖", "银管", "圣火之杖", "金管", "圣母之仗",
            "布衣", "防弹衣 ", "连衣裙", "特种队防弹衣", "精神外衣", "精神斗衣",
            "项链", "灰色的水晶", "异型徽章", "封印之怪", "父亲的遗物",
            "草药", "绿草药", "生肉", "烤肉", "芳香剂", "浓香剂", "精神剂", "浓缩液", "白化物", "圣药"
    }; // 物品名称

    /**
     * Parallel to itemNames; drawItemInfo wraps the entry to the panel width.
     */
    private static String[] itemDescriptions = {
            "",
            "锈迹斑斑的铁管，攻击力+5",
            "纯铜打造，管很长，攻击力一般，攻击力+10",
            "木头做的杖，非常普通，攻击力+5",
            "智翁曾经用过的武器，杖身轻盈，适合女性。攻击力+10",
            "闪闪发光的银制管，攻击力+25   精神+10",
            "一把普通的杖，但是长时间和圣火放在一起，吸收了圣火的精华，攻击力+30 精神+10",
            "发出金色光芒，对这个世界的怪物有特效，是极好的攻击武器，攻击力+40，",
            "古代神奇部落制造的两把神奇之一，由国后使用，使精神力物质化，是极好的攻击武器 攻击力+40，",
            "姐姐亲手缝制的衣服，防御力低，防御力+3",
            "军用防弹衣，效果一般，防御力+15",
            "普通的衣服，女士专用，防御力+3",
            "特种部队用过的防弹衣，非常结实，防御力+13",
            "将精神物质化，提升防御力，攻击力，精神力，适合男孩子，防御力+25，魔防+10",
            "将精神物质化是一件非常好的防具，紧贴身体，能体现女孩的曲线美，防御力+35， 敏捷+10",
            "从妈妈那里得到的纪念物品，防御力+5",
            "从小就带着，拥有神奇力量，成为众多人追击的目标，御捷+20",
            "异型头上的饰品，常金猎手实力的象征，防御+15",
            "封印妖怪的饰品，精神攻击+6 防御+20",
            "父亲留下的饰品，敏捷+15，精神攻击+10，防御+25",
            "一种草药，单人生命值+10",
            "一种绿色的草药，效果一般，单人生命+20",
            "食用品，单人生命+50",
            "美味的食用品品，单人生命全满",
            "医疗用品，单人精神值+10",
            "一种奇怪的香料制作，单人精神力+20",
            "精神药剂，能使人产生出巨大无比的精神力，单人精神力+40",
            "一种的浓缩品，可以说起死回生，单人精神力全满",
            "发出刺鼻的气味，刺激神经激发出人的潜能单人生命值+30，精神+30",
            "一种奇怪的药，药效超强，单人生命值全满，精神全满"
    }; // 物品描述

    private String[] battleMenuLabels = { "攻击", "法术", "物品", "逃跑" };
    /**
     * Indexed by skill id 0-28, in parallel with skillCost and attackFactor; ids above 13 are
     * reached only through enemySkills.
     */
    private static String[] skillNames = {
            "", "蓄力攻击", "愤怒一击", "光枪攻击", "光枪爆射", "光枪辐射", "七色光枪",
            "神杖", "惊天仗", "凤凰仗", "神光", "圣光", "精神之光", "生命之光",
            "无根水", "寒冰诀", "叶舞术", "日月无光", "水淹七军", "三昧真火",
            "残金碎玉", "铁树开花", "天地无用", "铁树开花", "金光刃", "三昧真火",
            "土灵爪", "狂浪袭", "魔焰气"
    }; // 技能名称

    // 商店物品价格
    private static short[] itemPrices = {
            0, 35, 200, 100, 200, 800, 1000, 600, 1500, 50, 150, 240, 360, 800,
            1200, 45, 90, 150, 400, 900, 20, 90, 200, 600, 30, 120, 250, 500, 300, 1600
    }; // 价格表

    // 物品属性压缩表，每32位
    private static int[] itemBitfields = {
            0, 134217728, 335544320, 671088640, 1006632960, 1677721600, 2013270016,
            1342197760, -1140850688, 6291456, 14680064, 27262976, 46137344, 63242240,
            53452800, 4206592, 40960, 19267584, 1097728, 1765376, 640, 1280, 3200,
            4032, 10, 20, 40, 63, 1950, 4095
    };

    // 动画与显示相关变量
    private int loadProgress;
    /**
     * Flipped on every drawHud call and every loading refresh; drawHud shows the command cursor
     * only on alternate calls, which makes it blink.
     */
    private boolean animToggle;
    /**
     * When false, a battle paint redraws only the HUD over the previous frame. Cursor moves in the
     * command menu clear it, and handleKey sets it again for every handled key.
     */
    private boolean redrawNeeded = true;
    /**
     * Cursor and icon positions for the four battle commands, indexed by menuCursor: 0 attack and
     * 1 magic on the upper row, 2 items and 3 flee below, matching the grid moves in
     * handleBattleKey.
     */
    private int[] cursorXs = { 17, 84, 17, 84 }; // 图标位置x
    private int[] cursorYs = { 267, 267, 288, 288 }; // 图标位置y
    private int[] iconX = { 19, 86, 19, 86 }; // 图标x偏移
    private int[] iconY = { 266, 266, 289, 289 }; // 图标y偏移

    /**
     * Proportional, plain, small system font (the MIDP constants 64, 0 and 8), used for all text.
     */
    public static final Font font = Font.getFont(64, 0, 8);
    public static int fontHeight = font.getHeight();
    /**
     * Size of the centred menu panel. Menu pages translate by (240 - panelWidth >> 1, 320 -
     * panelHeight >> 1); since - binds tighter than >>, that is (35, 85).
     */
    public static int panelWidth = 170;
    public static int panelHeight = 150;
    /**
     * Music switch, read from the sound record store at start and on load, toggled in the system
     * and sound menus and written by saveSoundSetting.
     */
    public static boolean soundOn;

    public static Image backBuffer;
    public static Image backBuffer2;

    /**
     * False only during the first run() call, which becomes the game loop; threads started later
     * by loadStage take the other branch and only refresh the loading screen.
     */
    private boolean threadStarted;
    /**
     * Set by the title menu's exit row; the game loop then ends and destroys the MIDlet.
     */
    private boolean exitRequested;

    /**
     * False until the chapter 1 fight against enemy sprite type 1 is won. While false, starting
     * that fight equips weapon 1 on member 0 if its weapon slot is empty. It is saved with the
     * stage record.
     */
    boolean bonusUnlocked = false;

    /**
     * Set first in the constructor to the one canvas.
     */
    public static RpgCanvas instance;

    public Image sceneImage;
    public Image numberSheet;
    public static Image panelBackground;
    public Image portraitFrame;
    public static Image characterMenuBack;
    public static Image tabSelector;
    public Image systemMenuBack;
    public static Image messageBoxBack;
    public Image battleResultBack;
    public Image frame8;
    public Image pauseMenuImage;
    public Image pointerImage;
    public Image menuWorldImage;
    public Image menuPointerImage;
    public Image loadingImageA;
    public Image loadingImageB;

    /**
     * Flipped on each system menu paint to alternate the two pointer frames.
     */
    boolean blinkToggle = false;
    /**
     * startShake sets the frame count and shakeX to 1; paintBattle negates shakeX each frame while
     * frames remain, then puts it back to 0.
     */
    int shakeFrames = 0;
    final int screenMode = 1;
    int shakeX = 0;
    /**
     * Unlocked skill ids of the member in optionCursor, built by buildSkillList for the spell
     * page.
     */
    private byte[] skillIds;

    // 战斗、动画、菜单相关常量定义
    private static final byte[] attackFactor = {0,0,1,0,1,2,3,1,2,3,0,0,0,0,1,2,2,2,3,3,3,3,3,3,2,2,2,2,3};
    /**
     * Mana cost per skill id, paid from slot 4 of the actor; entry 0 is 0, so plain attacks are
     * free. attackFactor above, indexed the same way, multiplies the attacker's slot 7 in skill
     * damage.
     */
    private static final byte[] skillCost = {0,5,10,5,20,25,40,10,30,50,5,25,30,50,20,25,25,30,40,60,50,80,90,70,40,50,40,45,100};
    /**
     * Skill id per enemy index, used on the enemy's coin flip for a skill; 0 keeps a plain attack.
     */
    private static final byte[] enemySkills = {0,0,0,0,0,0,0,0,0,0,16,27,0,0,26,28,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
    /**
     * Indexed by enemy index, entry 0 being 0; startBattle unpacks four bytes from each entry.
     */
    private static final int[] enemyLevelHpMpAttack = {0,19401231,36179737,53945135,72360754,89795895,107886406,107944269,125318992,143863128,159330902,
            175975779,194392676,225323119,244724347,246037621,245775495,245064312,264001683,262822540,264335234,281573536,
            280776881,299003557,299799466,317367996,127285052,179587920,248008851,264786067,351782844};
    private static final int[] enemyDefenceMagicAgility = {0,252316175,336531225,672736030,672736035,840510765,1008285480,1360612407,1479365421,1478710086,
            1512265026,1478710101,1510954325,1847814495,2001433168,1847814497,2066576996,-2107671212,-2022931878,-1939568796,
            -1770614417,-1820357021,-2022735249,-1517510536,-1432967856,-1501060741,1294813229,1682005820,-1941862581,
            -79612085,-37160760};
    /**
     * Experience per enemy index, added to member 0 and, when still able to act, member 1; totals
     * are capped at 14745.
     */
    private static final short[] expReward = {0,20,30,60,75,90,90,100,100,150,150,175,200,200,225,225,330,380,400,440,500,550,600,650,750,850,900,1000,1100,1250,1500};
    /**
     * Per enemy index; endBattle reduces the entry modulo 32 to get the dropped item id, 0 meaning
     * no drop.
     */
    private static final short[] enemyDrops = {0,660,984,1621,1621,1945,3200,2582,3226,3228,3862,3200,4800,4800,5760,6400,8000,9600,10679,12800,14400,16027,17760,19229,21312,32029,6403,12811,19218,25606,32013};
    /**
     * Total experience required per level, read at level + 1 for the next level-up threshold.
     */
    private static final short[] levelExp = {0,0,21,62,124,207,312,440,593,774,988,255,564,948,1441,2098,3008,4315,6252,9196,13757,20922,29012};

    /**
     * Enemy table index of the current fight; it also picks drops, skill, experience and the
     * damage reductions.
     */
    private static byte enemyIndex;
    /**
     * Highest party index that takes turns and can be targeted: partySize - 1 at the start, 0
     * while member 1 is down.
     */
    private static byte maxPartyIndex;
    /**
     * Frame of enemySheet drawn for the enemy; the following frame is its acting pose.
     */
    private static byte enemyType;
    static boolean flagX;
    /**
     * Battle phase: 0 command menu, 1 skill list, 2 item list, 3 target choice, 4 result screen,
     * -1 while an action plays out.
     */
    private static byte battleState;
    /**
     * Battle command 0-3 under the cursor.
     */
    private static byte menuCursor;
    private static byte lastAction;
    /**
     * Number to show: -1 none, otherwise combatant * 3 + kind, with combatant 0 and 1 the members
     * and 2 the enemy, and kind 0 damage, 1 HP gain, 2 the second gain. paintBattle picks the
     * position from hitIndex / 3 and the colour from hitIndex % 3.
     */
    private static byte hitIndex;
    /**
     * Member shown in the HUD and, during target choice, the member chosen.
     */
    private static byte subCursor;
    /**
     * Entry under the battle list cursor, set by paintBattle: a skill id, or the negated item id
     * in the item list. handleBattleKey tells the two lists apart by the sign.
     */
    private static byte itemSelect;
    /**
     * Whose turn it is: 0 or 1 for the members, 2 for the enemy turn inside commitAction.
     */
    private static byte partyIndex;
    /**
     * 0 won, 1 lost, 2 fled; picks the result title.
     */
    private static byte resultCode;
    /**
     * -1 or 1 while the enemy attacks member 0 or 1; at 1 paintBattle draws the enemy 48 pixels
     * left and 74 up.
     */
    private static byte facing;
    /**
     * Row in the battle skill or item list; keys move it freely and paintBattle clamps it to the
     * list.
     */
    private static byte listCursor;
    /**
     * Holds the target of the action in progress: executeAction stores its index argument here,
     * drawHud shows that member when it is 0 or 1, and a shake starts when it is 2.
     */
    private static byte attackerIndex;
    /**
     * Effect frame shown over the enemy during skills 3-6; sprites[effectId - 2] holds its image,
     * so frames 15-17 map to sprites 13-15.
     */
    private static byte effectId;
    /**
     * Pose per combatant (member 0, member 1, enemy): 0 idle, 1 weapon attack, 2 casting.
     * paintBattle adds poses[0] to choose sprites 10-12, and switches the enemy to its next
     * frame while its flag is set.
     */
    private static byte[] poses = {0,0,0};
    /**
     * Value drawn at hitIndex; 0 on a damage kind is shown as a miss.
     */
    private static short damageValue;
    /**
     * Result lines of a won fight; resultCount tells how many are filled.
     */
    private static String[] messages;
    private static byte resultCount;
    /**
     * Number colours chosen by hitIndex % 3.
     */
    private static final int[] damageColors = {13369344, 52224, 204};

    /**
     * Set when member 1 falls to 0 HP in a fight; closing the result screen brings member 1 back
     * with 1 HP and restores two-member turns.
     */
    private boolean defeatPending;
    /**
     * Screen positions of the party and enemy sprites in battle.
     */
    private static final short partyX = 154;
    private static final short partyY = 134;
    private static final short cursorBaseX = 106;
    private static final short cursorBaseY = 60;
    private static final short enemyX = 38;
    private static final short enemyY = 114;

    /**
     * Enemy sprite type of the fight, captured by drawHud while the enemy stands; read by the
     * escape rules, the portrait offsets and the chapter 1 bonus checks.
     */
    byte lastEnemyType;
    /**
     * Enemy portrait offset in the HUD: one row per chapter, with x/y pairs selected by
     * lastEnemyType - 1.
     */
    int[][] enemyPortraitOffsets = {{0,0,0,0,0,0},{-14,5,0,0,0,0},{-21,-20,0,0,-9,5},{-32,-16,0,0,0,0},{-7,-5,0,0,-4,6},{0,0,0,0,0,0},{-26,0,0,0,-60,-5}};
    /**
     * Battle images from loadBattleSprites: 0-8 HUD pieces and icons, 9 and 16 the enemy poses,
     * 10-12 party poses, 13-15 skill effects. releaseSprites clears them after each fight.
     */
    Image[] sprites = new Image[17];

    // 按键与画面状态
    static int pendingKey = -1000;
    /**
     * True once the key is released. After handling, handleKey clears pendingKey only when this is
     * set, so a held direction keeps walking the player.
     */
    private static boolean keyReleasedFlag;
    /**
     * Top-level screen, one of the STATE_ constants; handleKey and paint switch on it.
     */
    private static byte gameState;
    /**
     * Splash counter 0-28, advanced by run every 150 ms.
     */
    private static byte splashFrame;
    private static Random random = new Random();
    private static final byte STATE_SPLASH = 12;
    private static final byte STATE_MAIN_MENU = 11;
    private static final byte STATE_HELP = 13;
    private static final byte STATE_ABOUT = 55;
    private static final byte STATE_LOADING = 14;
    private static final byte STATE_ERROR = 15;
    private static final byte STATE_SOUND = 16;
    private static final byte STATE_MAP = 1;
    private static final byte STATE_BATTLE = 2;
    /**
     * Pauses for frameDelay, in milliseconds.
     */
    private static final int DELAY_LONG = 200;
    private static final int DELAY_SHORT = 100;

    /**
     * True while the item detail page opened from battle is shown under STATE_MAP, so paintGame
     * skips drawing the map.
     */
    boolean battleStarted = false;
    /**
     * Set by hideNotify so showNotify knows to restore music and show the resume prompt.
     */
    boolean pausedByHide = false;
    /**
     * Resume prompt state: at 1 the next paint draws the game with the prompt and moves to 2; at 2
     * only the prompt is drawn until a key press clears it.
     */
    int resumeHint = 0;
    /**
     * Page shown by drawPagedList; pageCount is recomputed there on each paint and bounds paging
     * in handleKey.
     */
    int pageIndex = 0;
    int pageCount = 0;

    /**
     * Help text, shown 14 lines per page by drawPagedList.
     */
    String[] storyLines = {
            "最初幻想--神域战争",
            "====故事简介====",
            "病来如山倒，病去如抽",
            "丝，病毒的侵袭让一个",
            "原本和平的村子陷入了",
            "恐慌，使得村民全部处",
            "于与疾病对抗状态，事",
            "态非常严峻，但事情往",
            "往都是这样子，一个弱",
            "小无能的小孩却让整个",
            "村子恢复了平静，究竟",
            "是什么原因让一个原本",
            "平和的村子陷入恐慌的",
            "呢？",
            "====游戏操作====",
            "方向键上、下、左、右",
            "数字键2、8、4、6：",
            "控制主角移动方向。",
            "左软键：系统菜单。",
            "右软键：人物菜单。",
            "对话中",
            "左软和确定键：翻页。",
            "系统菜单中",
            "左软键：确定，",
            "右软键：退出。",
            "人物菜单中",
            "左软键：确定，",
            "右软键：退出。"
    };

    String[] creditLines = {
            "应用名称：",
            "最初幻想2之神域战争",
            "客服QQ：",
            "12345678",
            "客服邮箱：",
            "service@mail.example"
    };

    // 音乐与音效相关
    static ByteArrayInputStream[] musicStreams = new ByteArrayInputStream[3];
    /**
     * One music player, rebuilt by loadMusic.
     */
    static Player[] players = new Player[1];
    public static String[] mimeTypes = { "audio/x-tone-seq", "audio/midi", "audio/x-wav" };
    /**
     * Pairs per player: byte length read from the resource, then the index into mimeTypes. Player
     * 0 reads 3084 bytes as audio/midi.
     */
    public static int[] musicSizes = { 3084, 1 };
    public static byte[][] musicData = new byte[3][];
    public static byte[] musicTypes = new byte[3];
    static int lastSoundIndex = -1;
    /**
     * Set when playSound fails.
     */
    static boolean soundError;

    // 雨滴及动画相关数组
    public static int windowX;
    public static int introTimer;
    public static int unusedB;
    public static int unusedA;
    public static int unusedC;
    public static int unusedD;
    public static int unusedE;
    public static int unusedF;
    /**
     * Frame of paintIntro, cycling up to 24; the portrait style drawn is introFrame - 10.
     */
    public static int introFrame = 10;
    /**
     * Filled by initRain: for each of 8 colours, 20 rows with a left and a right inset, 320 ints
     * in all.
     */
    public static int[] rainPoints = new int[320];
    public static int rainIndex = 0;
    public static int[] rainColors = {15082752, 13116934, 13174535, 10880775, 0, 0, 0, 0};

    /**
     * 构造函数，初始化画布及资源
     */
    public RpgCanvas() {
        // Static methods and other classes reach the canvas through instance, so it is set before
        // anything else.
        instance = this;
        backBuffer = Image.createImage(240, 320);
        backBuffer2 = Image.createImage(240, 320);
        // A zero glyph width would make the division fail, so 12 characters are used then.
        if (font.charWidth('中') != 0) {
            fontCharSize = (byte)(210 / font.charWidth('中'));
        } else {
            fontCharSize = 12;
        }
        // The splash is drawn from backgroundImage, set just below to the first splash picture;
        // run swaps it at splash frames 5 and 14.
        gameState = STATE_SPLASH;
        loadMusic("/sound.mid");
        backgroundImage = loadImage("/l0.png");
        numberSheet = loadImage("/number.png");
        panelBackground = loadImage("/kuang1.png");
        portraitFrame = loadImage("/kuang2.png");
        characterMenuBack = loadImage("/kuang3.png");
        tabSelector = loadImage("/kuang4.png");
        systemMenuBack = loadImage("/kuang5.png");
        messageBoxBack = loadImage("/kuang6.png");
        battleResultBack = loadImage("/kuang7.png");
        frame8 = loadImage("/kuang8.png");
        pauseMenuImage = loadImage("/pausemenu.png");
        pointerImage = loadImage("/lazhu.png");
        menuWorldImage = loadImage("/menuworld.png");
        menuPointerImage = loadImage("/MenuPiont.png");
        loadingImageA = loadImage("/loading1.png");
        loadingImageB = loadImage("/loading2.png");

        // Reads the one-byte music setting from record 1; a missing store leaves music off here,
        // while loadGame treats the same case as on.
        try {
            RecordStore rs = RecordStore.openRecordStore("sound", false);
            soundOn = rs.getRecord(1)[0] == 1;
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            soundOn = false;
        }
        // This thread becomes the game loop because threadStarted is still false.
        new Thread(this).start();
    }

    /**
     * 重置游戏数据
     */
    private void resetGame() {
        // Restores a new-game party: one member, skills 1 and 7 (one per member), no items,
        // default stats and zero experience.
        partySize = 1;
        for (int i = skillUnlocked.length - 1; i >= 0; i--) {
            skillUnlocked[i] = 0;
        }
        skillUnlocked[1] = 1;
        skillUnlocked[7] = 1;
        // Only flags 0-9 are cleared here; loadStage clears 10-63 for every chapter.
        for (int i = 9; i >= 0; i--) {
            flags[i] = false;
        }
        for (int i = itemCounts.length - 1; i >= 0; i--) {
            itemCounts[i] = 0;
        }
        for (int i = equipped.length - 1; i >= 0; i--) {
            equipped[i] = 0;
        }
        // Member 0 starts wearing body item 9 and accessory 15; every other slot is empty.
        equipped[1] = 9;
        equipped[2] = 15;
        for (int i = 19; i >= 0; i--) {
            stats[i] = statDefaults[i];
        }
        // Slots 20-29 are left alone; startBattle fills them for each enemy.
        stats[30] = 0;
        stats[31] = 0;
    }

    /**
     * 加载精灵表
     */
    private void loadManSprite() {
        // Called from run before the splash frames; the sheet is kept for the whole session.
        try {
            spriteSheet = new SpriteSheet(1, getClass().getResourceAsStream("/man.png"), 240, 320);
        } catch (IOException e) {}
    }

    /**
     * 加载游戏关卡
     */
    private void loadStage(byte chapter) throws IOException {
        // Runs on the game loop thread. The loading screen is shown at once and a second thread
        // keeps repainting it while the stage resource is read.
        chapterId = chapter;
        TileMap.tileRenderer = null;
        gameState = STATE_LOADING;
        repaint();
        serviceRepaints();
        // That thread's run() sees threadStarted and repaints until gameState leaves
        // STATE_LOADING; drawLoading does that only once loadStep is 1, which is set at the end of
        // this method.
        new Thread(this).start();
        autoSaving = 0;
        // Chapter resource layout: two skipped bytes, the stage count, each TileMap's own data,
        // then the start column and row.
        InputStream stream = getClass().getResourceAsStream("/m" + chapter + ".png");
        stream.skip(2L);
        stageCount = (byte)stream.read();
        targetX = -1; targetY = -1; triggerId = -1; taskName = "无任务";
        stages = new TileMap[stageCount];
        for (byte i = 0; i < stageCount; i++) {
            stages[i] = new TileMap();
            stages[i].load(stream, i);
        }
        lastX = playerX = (byte)stream.read();
        lastY = playerY = (byte)stream.read();
        // Chapter 0 opens with a fixed view at 3,3; other chapters centre on the start tile.
        if (chapter == 0) {
            stages[0].scrollY = 3;
            stages[0].scrollX = 3;
        } else {
            stages[0].scrollX = playerX;
            stages[0].scrollY = playerY;
        }
        playerDir = 0;
        stream.close();

        stream = null;
        // Tile graphics are read for chapters 0-4.
        if (chapter <= 4) {
            stream = getClass().getResourceAsStream("/map" + chapter + ".png");
        }
        currentStage = 0;
        TileMap.tileRenderer = new SpriteSheet(0, stream, 240, 320);

        // Flags 10-63 are chapter-local and start false in every chapter; 0-9 are kept.
        for (int i = 10; i < flags.length; i++) {
            flags[i] = false;
        }
        stream.close();

        stream = null;
        // Enemy frames are read for chapters 1-4; chapter 0 creates no enemy sheet.
        if (chapter > 0 && chapter <= 4) {
            stream = getClass().getResourceAsStream("/60b" + chapter + ".png");
        }
        if (chapter != 0) {
            enemySheet = new SpriteSheet(1, stream, 240, 320);
            stream.close();
            stream = null;
        }

        // Loads only the frames stage 0 uses, then resets the menu, event and step state for the
        // new chapter.
        prepareStage(0);
        optionCursor = 0; listIndex = 0; menuState = MENU_MAP; eventIndex = -1; eventStep = -1; subSelect = -1;
        cachedScrollX = -1; cachedScrollY = -1; cachedFloorId = -1;
        // stepCount starts at -1 so the first step counts as 0, and stepPending lets arrival
        // events fire on the first idle loop pass.
        stepCount = -1;
        stepPending = true;
        // Marks the stage ready; drawLoading leaves the loading screen once this is 1 and the bar
        // is full.
        loadStep = 1;
    }

    /**
     * 准备关卡资源
     */
    private void prepareStage(int stageIndex) {
        // Keeps only the frames this stage needs: every tile renderer frame is dropped, then the
        // ground types present in the grid and the object sprites placed on it are loaded again.
        TileMap tile = stages[stageIndex];
        int count = TileMap.tileRenderer.getCount();
        byte[] usedA = new byte[count];
        byte[] usedB = new byte[count];

        // usedB maps a sprite id to its frame, here the identity; usedA counts placed objects per
        // sprite id.
        for (byte i = 0; i < usedA.length; i++) {
            usedB[i] = i;
            TileMap.tileRenderer.unloadFrame(i);
        }

        boolean[] usedTypes = new boolean[8];
        // The low three bits of each cell give its ground type; the loop below loads types 0-6.
        for (byte row = 0; row < tile.width; row++) {
            for (byte col = 0; col < tile.height; col++) {
                usedTypes[tile.tileGrid[row][col] & 7] = true;
            }
        }
        for (byte i = 0; i < 7; i++) {
            if (usedTypes[i]) {
                TileMap.tileRenderer.loadFrame(i);
            }
        }

        for (byte i = 0; i < tile.objectCount; i++) {
            // Object sprite ids beyond the renderer's frame count are ignored.
            if (tile.objSprite[i] < usedA.length) {
                usedA[tile.objSprite[i]]++;
            }
        }
        for (byte i = 0; i < usedA.length; i++) {
            if (usedA[i] > 0) {
                TileMap.tileRenderer.loadFrame(usedB[i]);
            }
        }

        // From chapter 1 on, the stage's battle background frame becomes the image paintBattle
        // draws behind the fight.
        if (chapterId >= 1) {
            sceneImage = SpriteSheet.instance.createFrameImage(stages[stageIndex].battleBackground);
        }
    }

    /**
     * 主菜单及菜单交互处理
     */
    private void handleMenuKey(int key) {
        // key is a game action from handleKey: 1 up, 2 left, 5 right, 6 down, 8 fire, the soft
        // keys -6 and -7 passed raw, or -1000 when idle.
        switch (menuState) {
            case MENU_MAP: // 主界面移动与菜单触发
                // While an event runs, only the three waiting action types react, and only to fire
                // or the left soft key; every other key is dropped.
                if (eventIndex >= 0) {
                    switch (stages[currentStage].actionType[stages[currentStage].eventActions[eventIndex][eventStep]]) {
                        case 6:
                            // 对话翻页
                            if (key == 8 || key == -6) {
                                // Rebuilds the same text the dialogue box shows, including the
                                // speaker prefix, to count its pages.
                                byte textIndex = stages[currentStage].actionTextIndex[stages[currentStage].eventActions[eventIndex][eventStep]];
                                String text = stages[currentStage].text.substring(
                                        stages[currentStage].stringStart[textIndex],
                                        stages[currentStage].stringEnd[textIndex] + 1
                                );
                                if (stages[currentStage].actionSubtype[stages[currentStage].eventActions[eventIndex][eventStep]] == 1) {
                                    text = new StringBuffer().append("龙：").append(text).toString();
                                }
                                if (stages[currentStage].actionSubtype[stages[currentStage].eventActions[eventIndex][eventStep]] == 2) {
                                    text = new StringBuffer().append("微金：").append(text).toString();
                                }
                                // Pages of two lines: with fontCharSize 15 a 70-character text
                                // gives (70 - 1) / 30 = 2, so pages 0, 1 and 2 are shown and the
                                // third confirm resumes the event.
                                byte lineCount = (byte)((text.length() - 1) / (fontCharSize << 1));
                                if (subSelect < lineCount) {
                                    subSelect++;
                                } else {
                                    runEvents(currentStage, true);
                                }
                            }
                            break;
                        // The other waiting types need a single confirm to resume.
                        case 7:
                            if (key == 8 || key == -6) {
                                runEvents(currentStage, true);
                            }
                            break;
                        case 8:
                            if (key == 8 || key == -6) {
                                runEvents(currentStage, true);
                            }
                            break;
                    }
                    return;
                }

                boolean moved = false;
                switch (key) {
                    case -7: // 人物菜单
                        menuState = MENU_CHARACTER;
                        optionCursor = 0;
                        break;
                    case -6: // 系统菜单
                        menuState = MENU_SYSTEM;
                        optionCursor = 0;
                        break;
                    case 1: // 上
                        // Turning happens even against a blocked tile; only a passable tile moves
                        // the player and counts a step.
                        if (stages[currentStage].isPassable(playerX, playerY - 1)) {
                            playerY--;
                            stepCount++;
                            moved = true;
                        }
                        playerDir = 3;
                        stages[currentStage].scrollX = playerX;
                        stages[currentStage].scrollY = playerY;
                        // The stepping frame and camera move are painted for 200 ms before the
                        // standing frame is set, and lastY only catches up after that, so no event
                        // fires mid-step.
                        frameDelay(DELAY_LONG);
                        playerDir = 2;
                        lastY = playerY;
                        break;
                    case 2: // 左
                        if (stages[currentStage].isPassable(playerX - 1, playerY)) {
                            playerX--;
                            stepCount++;
                            moved = true;
                        }
                        playerDir = 1;
                        stages[currentStage].scrollX = playerX;
                        stages[currentStage].scrollY = playerY;
                        frameDelay(DELAY_LONG);
                        playerDir = 0;
                        lastX = playerX;
                        break;
                    case 5: // 右
                        if (stages[currentStage].isPassable(playerX + 1, playerY)) {
                            playerX++;
                            stepCount++;
                            moved = true;
                        }
                        playerDir = 5;
                        stages[currentStage].scrollX = playerX;
                        stages[currentStage].scrollY = playerY;
                        frameDelay(DELAY_LONG);
                        playerDir = 4;
                        lastX = playerX;
                        break;
                    case 6: // 下
                        if (stages[currentStage].isPassable(playerX, playerY + 1)) {
                            playerY++;
                            stepCount++;
                            moved = true;
                        }
                        playerDir = 7;
                        stages[currentStage].scrollX = playerX;
                        stages[currentStage].scrollY = playerY;
                        frameDelay(DELAY_LONG);
                        playerDir = 6;
                        lastY = playerY;
                        break;
                    case 8: // 触发事件
                        // Looks one tile ahead from the standing direction: 0 left, 4 right, 2 up,
                        // 6 down. The trigger pass below matches type 3 conditions against it.
                        targetX = (byte)(playerX + (playerDir == 0 ? -1 : 0) + (playerDir == 4 ? 1 : 0));
                        targetY = (byte)(playerY + (playerDir == 2 ? -1 : 0) + (playerDir == 6 ? 1 : 0));
                        break;
                }
                // Encounter roll, only after a successful step; see stepCount for the odds. A
                // stage with no encounter list still resets the count.
                if (randomInt(6) < stepCount / 6 && moved) {
                    stepCount = -5;
                    if (stages[currentStage].encounterCount > 0) {
                        int pick = randomInt(stages[currentStage].encounterCount);
                        startBattle(stages[currentStage].encounterEnemies[pick], stages[currentStage].encounterTypes[pick]);
                        return;
                    }
                }
                // Both branches run the triggers; stepPending is cleared only after the first pass
                // following an arrival, so type 1 conditions see it exactly once.
                if (stepPending) {
                    runTriggers();
                    stepPending = false;
                } else {
                    runTriggers();
                }
                break;

            case MENU_SYSTEM: // 系统菜单
                switch (key) {
                    case -7: // 软键2 返回
                        // Negative cursor values belong to the save messages, not to a menu row.
                        if (optionCursor >= 0) {
                            menuState = MENU_MAP;
                        }
                        break;
                    case -6: // 软键1 确定
                    case 8:
                        switch (optionCursor) {
                            case 0: // 继续
                                menuState = MENU_MAP;
                                break;
                            case 1: // 保存
                                // The -1 and -2 cursor values make paintGame show the saving and
                                // saved messages around the blocking save.
                                optionCursor = -1;
                                frameDelay(DELAY_SHORT);
                                // A manual save uses the chapter number as its slot, below 100, so
                                // the full stage state is stored.
                                saveGame(chapterId);
                                optionCursor = -2;
                                frameDelay(DELAY_LONG);
                                menuState = MENU_MAP;
                                break;
                            case 2: // 音乐开关
                                soundOn = !soundOn;
                                if (soundOn) {
                                    playSound(0);
                                } else {
                                    stopSounds();
                                }
                                saveSoundSetting();
                                break;
                            case 3: // 退出
                                openMainMenu();
                                break;
                        }
                        break;
                    case 1: // 上
                        optionCursor--;
                        if (optionCursor == -1) {
                            optionCursor = 3;
                        }
                        break;
                    case 6: // 下
                        optionCursor++;
                        if (optionCursor == 4) {
                            optionCursor = 0;
                        }
                        break;
                }
                break;

            case MENU_CHARACTER: // 人物菜单
                switch (key) {
                    case -7:
                        menuState = MENU_MAP;
                        break;
                    case -6:
                    case 8:
                        // Rows follow the drawn labels: 0 status, 1 items, 2 equipment, 3 spells,
                        // 4 task.
                        if (optionCursor == 0) {
                            menuState = MENU_STATUS;
                            optionCursor = 0;
                        } else if (optionCursor == 3) {
                            menuState = MENU_SPELLS;
                            optionCursor = 0;
                            buildSkillList();
                        } else if (optionCursor == 1) {
                            openItemMenu(0);
                        } else if (optionCursor == 2) {
                            menuState = MENU_EQUIPMENT;
                            optionCursor = 0;
                        } else if (optionCursor == 4) {
                            menuState = MENU_TASK;
                        }
                        break;
                    case 1:
                        optionCursor--;
                        if (optionCursor == -1) {
                            optionCursor = 4;
                        }
                        break;
                    case 6:
                        optionCursor++;
                        if (optionCursor == 5) {
                            optionCursor = 0;
                        }
                        break;
                }
                break;

            case MENU_STATUS:  // 状态界面
            case MENU_EQUIPMENT: // 装备界面
                switch (key) {
                    case -7:
                        // Going back puts the character menu cursor on the row that opened this
                        // page.
                        optionCursor = menuState == MENU_STATUS ? (byte)0 : (byte)2;
                        menuState = MENU_CHARACTER;
                        break;
                    case 1: optionCursor = 0; break;
                    // Down shows member 1 only when the party has two members; up returns to
                    // member 0.
                    case 6: if (partySize == 2) optionCursor = 1; break;
                }
                break;

            case MENU_ITEMS:  // 物品列表界面
                switch (key) {
                    case -7:
                        menuState = MENU_CHARACTER;
                        optionCursor = 1;
                        break;
                    case -6:
                    case 8:
                        // An empty list ignores confirm, since listItems[listIndex] would not
                        // exist.
                        if (listItems.length > 0) {
                            menuState = MENU_ITEM_USE;
                            subSelect = 0;
                            selectedId = listItems[listIndex];
                        }
                        break;
                    case 1:
                        if (listIndex > 0) listIndex--;
                        break;
                    case 6:
                        if (listIndex < listItems.length - 1) listIndex++;
                        break;
                    default:
                        // Other keys go to the tab bar; when the tab changes, the list is rebuilt
                        // with the owned items of that category's id range.
                        if (InventoryBar.moveSelection(key)) {
                            listIndex = 0;
                            listItems = getItemIndices(listStart[InventoryBar.selected],
                                    listEnd[InventoryBar.selected], false);
                        }
                        break;
                }
                break;

            case MENU_ITEM_USE:  // 物品使用/装备界面
                switch (key) {
                    case -7:
                        menuState = MENU_ITEMS;
                        break;
                    case -6:
                    case 8:
                        // Medicine (tab 3) adds the item's HP and mana values to the chosen
                        // member, each capped at that member's maximum.
                        if (InventoryBar.selected == 3) {
                            // 药品使用
                            stats[2 + 10 * subSelect] += getItemStat(selectedId, 1);
                            stats[4 + 10 * subSelect] += getItemStat(selectedId, 3);
                            if (stats[2 + 10 * subSelect] > stats[1 + 10 * subSelect]) {
                                stats[2 + 10 * subSelect] = stats[1 + 10 * subSelect];
                            }
                            if (stats[4 + 10 * subSelect] > stats[3 + 10 * subSelect]) {
                                stats[4 + 10 * subSelect] = stats[3 + 10 * subSelect];
                            }
                        } else {
                            // 装备替换
                            byte slot = (byte)(InventoryBar.selected + 3 * subSelect);
                            // Other tabs equip: the slot is tab + 3 * member, so an accessory (tab
                            // 2) for member 1 goes to slot 5, and the replaced item returns to the
                            // inventory.
                            itemCounts[equipped[slot]]++;
                            equipped[slot] = selectedId;
                        }
                        // The used item leaves the inventory either way; when none remain, the
                        // list is rebuilt on the same tab with the cursor at the top.
                        itemCounts[selectedId]--;
                        if (itemCounts[selectedId] == 0) {
                            openItemMenu(InventoryBar.selected);
                        }
                        break;
                    case 1: subSelect = 0; break;
                    case 6: if (partySize == 2) subSelect = 1; break;
                }
                break;

            case MENU_SPELLS:  // 法术列表界面
                switch (key) {
                    case -7:
                        menuState = MENU_CHARACTER;
                        optionCursor = 3;
                        break;
                    case 1:
                        // Up and down keep selectedId on the highlighted skill; left and right
                        // switch member and rebuild the list.
                        if (listIndex > 0) { listIndex--; selectedId = skillIds[listIndex]; }
                        break;
                    case 2:
                        if (optionCursor > 0) { optionCursor = 0; buildSkillList(); }
                        break;
                    case 5:
                        if (partySize == 2 && optionCursor == 0) { optionCursor = 1; buildSkillList(); }
                        break;
                    case 6:
                        if (listIndex < skillIds.length - 1) { listIndex++; selectedId = skillIds[listIndex]; }
                        break;
                    case 8:
                        // Only skills 10-13 can be cast outside battle, and only when the shown
                        // member's current mana covers the cost.
                        if (selectedId >= 10 && selectedId <= 13 && skillCost[selectedId] <= stats[4 + optionCursor * 10]) {
                            menuState = MENU_SPELL_TARGET;
                            targetIndex = 0;
                        }
                        break;
                }
                break;

            case MENU_SPELL_TARGET:  // 法术目标选择
                switch (key) {
                    case -7: menuState = MENU_SPELLS; break;
                    case 1: targetIndex = 0; break;
                    case 6: targetIndex = 1; break;
                    case 8:
                        // bonus is in twentieths of the maximum: with 200 maximum HP, skill 10
                        // (4/20) adds 40. The same values drive the preview in drawSpellDetail.
                        int bonus = 0;
                        if (selectedId == 10) bonus = 4;
                        if (selectedId == 11) bonus = 16;
                        if (selectedId == 12) bonus = 7;
                        if (selectedId == 13) bonus = 12;
                        // stats[2] and stats[12] are the two members' current HP, with maxima in
                        // stats[1] and stats[11].
                        short hpNew = (short)(stats[2] + stats[1] * bonus / 20);
                        short mpNew = (short)(stats[12] + stats[11] * bonus / 20);
                        if (hpNew > stats[1]) hpNew = stats[1];
                        if (mpNew > stats[11]) mpNew = stats[11];
                        // Skills 10 and 11 heal only the chosen member; 12 and 13 heal both.
                        if (selectedId <= 11) {
                            if (targetIndex == 0) stats[2] = hpNew;
                            else stats[12] = mpNew;
                        } else {
                            stats[2] = hpNew;
                            stats[12] = mpNew;
                        }
                        // The cost is taken from stats[14], member 1's current mana; skills 10-13
                        // belong to member 1.
                        stats[14] -= skillCost[selectedId];
                        menuState = MENU_SPELLS;
                        break;
                }
                break;

            case MENU_TASK:  // 任务界面
                switch (key) {
                    case -7:
                    case 8:
                        menuState = MENU_CHARACTER;
                        optionCursor = 4;
                        break;
                }
                break;

            case MENU_SHOP:  // 商店界面
                switch (key) {
                    case -7:
                        menuState = MENU_MAP;
                        // The shop was opened by event action 14, which left its event paused;
                        // leaving resumes that event.
                        runEvents(currentStage, true);
                        break;
                    case -6:
                    case 8:
                        if (listItems.length == 0) break;
                        selectedId = listItems[listIndex];
                        // Category 4 sells and the others buy. Each confirm changes the count by
                        // one and money by the price shown; a buy needs that much money. Selling
                        // the last of the bottom row moves the cursor up, as the list shrinks.
                        if (optionCursor == 4) {
                            itemCounts[selectedId]--;
                            money += itemPrices[selectedId] >> 1;
                            if (itemCounts[selectedId] == 0 && listIndex > 0 && listIndex == listItems.length - 1) listIndex--;
                            break;
                        }
                        if (money < itemPrices[selectedId]) break;
                        money -= itemPrices[selectedId];
                        itemCounts[selectedId]++;
                        break;
                    case 1:
                        if (listIndex > 0) listIndex--;
                        break;
                    // Right opens the description of the highlighted item; shopMode 1 sends that
                    // page back to the shop.
                    case 5:
                        if (listItems.length > 0) {
                            menuState = MENU_ITEM_DETAIL;
                            shopMode = 1;
                            shopItem = listItems[listIndex];
                        }
                        break;
                    case 6:
                        if (listIndex < listItems.length - 1) listIndex++;
                        break;
                }
                break;

            case MENU_ITEM_DETAIL: // 物品详情
                switch (key) {
                    case -7:
                    case -6:
                    case 8:
                        // From battle, closing restores the battle screen where the item list left
                        // off.
                        if (shopMode == 1) {
                            menuState = MENU_SHOP;
                        } else {
                            gameState = STATE_BATTLE;
                            menuState = MENU_MAP;
                            battleStarted = false;
                        }
                        break;
                }
                break;
        }
    }

    /**
     * 根据当前角色构建法术列表
     */
    private void buildSkillList() {
        byte count = 0;
        byte index, i;
        // The first member's skills are 1-6 and the second's 7-13. skillIds[0] below assumes at
        // least one is unlocked; resetGame unlocks 1 and 7.
        if (optionCursor == 0) {
            for (i = 1; i <= 6; i++) {
                if (skillUnlocked[i] == 1) count++;
            }
            skillIds = new byte[count];
            index = 0;
            for (i = 1; i <= 6; i++) {
                if (skillUnlocked[i] == 1) skillIds[index++] = i;
            }
        } else {
            for (i = 7; i <= 13; i++) {
                if (skillUnlocked[i] == 1) count++;
            }
            skillIds = new byte[count];
            index = 0;
            for (i = 7; i <= 13; i++) {
                if (skillUnlocked[i] == 1) skillIds[index++] = i;
            }
        }
        // The cursor starts on the first skill, and selectedId follows it for the spell pages.
        listIndex = 0;
        selectedId = skillIds[listIndex];
    }

    /**
     * 打开物品菜单
     */
    private void openItemMenu(int side) {
        // side is the starting tab, 0 weapons to 3 medicine; the tab bar gets four labels with
        // icon frames 22-25.
        menuState = MENU_ITEMS;
        listIndex = 0;
        InventoryBar.setItems(0, new String[]{"武器", "身体", "饰品", "药品"},
                new int[]{22, 23, 24, 25}, panelWidth / 5);
        InventoryBar.selected = side;
        // Lists only the owned items of the tab's id range.
        listItems = getItemIndices(listStart[InventoryBar.selected],
                listEnd[InventoryBar.selected], false);
    }

    /**
     * 升级角色属性
     */
    private void levelUp(byte classIndex) {
        // Levels stop at 20. Slots are in the member's block (classIndex * 10 + slot), and every
        // gain below scales with fibonacci[level - 1] / fibonacci[level] over the new level, so
        // gains shrink as the level rises.
        if (stats[classIndex * 10] >= 20) return;
        stats[classIndex * 10]++;
        // Member 0 grows maximum HP from the higher of slots 6 and 7 and mana from the higher of 7
        // and 8: going from level 10 to 11 with 80 as the higher value adds 89 * 80 * 3 / (144 *
        // 11 * 2) = 6.
        if (classIndex == 0) {
            stats[classIndex * 10 + 1] += fibonacci[stats[classIndex * 10] - 1] *
                    Math.max(stats[classIndex * 10 + 7], stats[classIndex * 10 + 6]) * 3 /
                    (fibonacci[stats[classIndex * 10]] * stats[classIndex * 10] * 2);
            stats[classIndex * 10 + 3] += fibonacci[stats[classIndex * 10] - 1] *
                    Math.max(stats[classIndex * 10 + 7], stats[classIndex * 10 + 8]) * 3 /
                    (fibonacci[stats[classIndex * 10]] * stats[classIndex * 10] * 2);
        } else {
            // Member 1 grows HP from the higher of slots 5 and 6, and mana with a 6/5 factor
            // instead of 3/2.
            stats[classIndex * 10 + 1] += fibonacci[stats[classIndex * 10] - 1] *
                    Math.max(stats[classIndex * 10 + 5], stats[classIndex * 10 + 6]) * 3 /
                    (fibonacci[stats[classIndex * 10]] * stats[classIndex * 10] * 2);
            stats[classIndex * 10 + 3] += fibonacci[stats[classIndex * 10] - 1] *
                    Math.max(stats[classIndex * 10 + 7], stats[classIndex * 10 + 8]) * 6 /
                    (fibonacci[stats[classIndex * 10]] * stats[classIndex * 10] * 5);
        }
        // A level-up refills current HP and mana to the new maxima.
        stats[classIndex * 10 + 2] = stats[classIndex * 10 + 1];
        stats[classIndex * 10 + 4] = stats[classIndex * 10 + 3];
        // Slots 5 and 6 grow with the new maximum HP: with 206 HP at level 11 each gains 206 * 89
        // * 4 / (144 * 11 * 3) = 15.
        stats[classIndex * 10 + 5] += stats[classIndex * 10 + 1] * fibonacci[stats[classIndex * 10] - 1] * 4 /
                (fibonacci[stats[classIndex * 10]] * stats[classIndex * 10] * 3);
        stats[classIndex * 10 + 6] += stats[classIndex * 10 + 1] * fibonacci[stats[classIndex * 10] - 1] * 4 /
                (fibonacci[stats[classIndex * 10]] * stats[classIndex * 10] * 3);
        // Slots 7 and 8 gain the maximum mana divided by the new level, and slot 9 gains the level
        // itself.
        stats[classIndex * 10 + 7] += stats[classIndex * 10 + 3] / stats[classIndex * 10];
        stats[classIndex * 10 + 8] += stats[classIndex * 10 + 3] / stats[classIndex * 10];
        stats[classIndex * 10 + 9] += stats[classIndex * 10];
    }

    /**
     * 根据范围获取物品索引列表
     */
    private byte[] getItemIndices(int from, int to, boolean all) {
        byte[] result;
        byte count, i, slot;
        // all = true lists every id from from to to inclusive; otherwise only ids with a positive
        // count, counted first so the array is exactly sized. No match gives an empty array, which
        // callers test for. The byte loop counter keeps to at or below 127.
        if (all) {
            result = new byte[to - from + 1];
            for (i = (byte)(result.length - 1); i >= 0; i--) {
                result[i] = (byte)(i + from);
            }
        } else {
            count = 0;
            for (i = (byte)from; i <= to; i++) {
                if (itemCounts[i] > 0) count++;
            }
            result = new byte[count];
            slot = 0;
            for (i = (byte)from; i <= to; i++) {
                if (itemCounts[i] > 0) result[slot++] = i;
            }
        }
        return result;
    }

    /**
     * 获取物品的某个属性
     */
    private short getItemStat(byte itemId, int kind) {
        // kind is a stat slot 0-9, as getStat passes index % 10, and selects a bit field of
        // itemBitfields[itemId]: bits 6-11 for slots 1 and 2, 0-5 for 3 and 4, 26-31 for 5, 21-25
        // for 6, bit 20 for 7, 16-19 for 8 and 12-15 for 9. Slot 0 gives 0.
        short value = 0;
        switch (kind) {
            case 1:
            case 2:
                // The six-bit maximum 63 stands for 300. For example, a field value of (3 << 6) |
                // 5 gives 3 for slots 1 and 2 and 5 for slots 3 and 4.
                value = (byte)(itemBitfields[itemId] >> 6 & 63);
                if (value == 63) value = 300;
                break;
            case 3:
            case 4:
                value = (byte)(itemBitfields[itemId] & 63);
                if (value == 63) value = 300;
                break;
            case 5:
                value = (byte)(itemBitfields[itemId] >> 26 & 63);
                break;
            case 6:
                value = (byte)(itemBitfields[itemId] >> 21 & 31);
                break;
            case 7:
                // Slot 7 is 6 when bit 20 is set, plus 4 for item 19.
                value = (short)((byte)(itemBitfields[itemId] >> 20 & 1) * 6 + (itemId == 19 ? 4 : 0));
                break;
            case 8:
                value = (byte)(itemBitfields[itemId] >> 16 & 15);
                break;
            case 9:
                value = (byte)(itemBitfields[itemId] >> 12 & 15);
                // A slot-9 field of 1 stands for a penalty of 3.
                if (value == 1) value = -3;
                break;
        }
        return value;
    }

    /**
     * 获取角色属性，包含装备加成
     */
    private short getStat(int index) {
        // Slots 20 and up (enemy, experience) are returned as stored. For 0-19, the three equipped
        // items of the slot's member (equipped 0-2 below 10, 3-5 otherwise) each add their
        // getItemStat value for index % 10.
        if (index > 19) return stats[index];
        return (short)(stats[index] + getItemStat(equipped[0 + (index >= 10 ? 3 : 0)], index % 10) +
                getItemStat(equipped[1 + (index >= 10 ? 3 : 0)], index % 10) +
                getItemStat(equipped[2 + (index >= 10 ? 3 : 0)], index % 10));
    }

    /**
     * 游戏内分页绘制
     */
    private void paintGame(Graphics graphics) {
        // Skipped while the item detail page is shown over a battle.
        if (!battleStarted) {
            stages[currentStage].drawAction(graphics, playerDir, playerX, playerY);
        }
        switch (menuState) {
            case MENU_MAP:
                // 主界面提示信息
                if (autoSaving == 1) {
                    drawMessageBox(graphics, "自动存盘中...");
                }
                break;
            case MENU_SYSTEM:
                // 菜单背景和菜单项
                if (optionCursor == -1) {
                    drawMessageBox(graphics, "存盘中请稍候");
                    break;
                }
                if (optionCursor == -2) {
                    drawMessageBox(graphics, "存盘完毕");
                    break;
                }
                graphics.drawImage(systemMenuBack, 120, 160, 3);
                int baseX = 102, baseY = 124;
                for (int i = 0; i < 4; i++) {
                    // pauseMenuImage holds the labels in 13-pixel rows with highlighted versions
                    // 63 pixels to the right; the sound row shows image row 2 when music is on and
                    // row 4 when off.
                    int shift = i == 2 ? (soundOn ? i : 4) : i;
                    graphics.setClip(baseX, baseY + i * 21, 63, 13);
                    graphics.drawImage(pauseMenuImage,
                            baseX - (i == optionCursor ? 63 : 0),
                            baseY + i * 21 - shift * 13, 20);
                }
                // The pointer has two 28-pixel frames side by side; blinkToggle alternates them on
                // every paint.
                graphics.setClip(baseX - 30, baseY - 14 + optionCursor * 21, 28, 40);
                graphics.drawImage(pointerImage,
                        baseX - 30 - (blinkToggle ? 0 : 28),
                        baseY - 14 + optionCursor * 21, 20);
                blinkToggle = !blinkToggle;
                graphics.setClip(0, 0, 240, 320);
                break;
            case MENU_CHARACTER:
                // 人物菜单背景
                graphics.drawImage(characterMenuBack, 120, 160, 3);
                drawMenuList(graphics, new String[] { "属性", "物品", "装备", "法术", "任务" },
                        optionCursor, 120, 160, true);
                break;
            case MENU_STATUS:
                // 状态界面
                drawStatusPage(graphics, optionCursor);
                break;
            case MENU_ITEMS:
                // 物品列表界面
                drawItemPage(graphics, -1);
                break;
            case MENU_ITEM_USE:
                // 物品使用/装备界面
                drawItemInfo(graphics, true, selectedId, InventoryBar.selected);
                break;
            case MENU_SPELLS:
                // 法术列表界面
                drawMagicPage(graphics);
                break;
            case MENU_SPELL_TARGET:
                // 法术详情界面
                drawSpellDetail(graphics);
                break;
            case MENU_TASK:
                // 任务界面
                drawMessageBox(graphics, taskName);
                break;
            case MENU_SHOP:
                // 商店界面
                stages[currentStage].drawAction(graphics, playerDir, playerX, playerY);
                drawItemPage(graphics, optionCursor);
                break;
            case MENU_ITEM_DETAIL:
                // 物品详情
                drawItemInfo(graphics, false, shopItem, (byte)(shopMode == 1 ? -1 : 3));
                break;
            case MENU_EQUIPMENT:
                // 装备界面
                drawEquipPage(graphics, optionCursor);
                break;
        }
        graphics.translate(0, 0);
    }

    /**
     * 检查角色是否升级
     */
    private byte checkLevelUps() {
        // At most one level per member per call. The result adds 1 for member 0 and 2 for member
        // 1, so 3 means both; endBattle reads it that way. New levels also unlock skills at fixed
        // thresholds.
        byte levelUps = 0;
        if (stats[30] >= levelExp[stats[0] + 1]) {
            levelUp((byte)0);
            levelUps++;
            if (stats[0] >= 4) skillUnlocked[1] = 1;
            if (stats[0] >= 11) skillUnlocked[2] = 1;
        }
        if (stats[31] >= levelExp[stats[10] + 1]) {
            levelUp((byte)1);
            levelUps += 2;
            if (stats[10] >= 8) skillUnlocked[8] = 1;
            if (stats[10] >= 15) skillUnlocked[9] = 1;
            if (stats[10] >= 16) skillUnlocked[13] = 1;
        }
        return levelUps;
    }

    /**
     * 开始战斗
     */
    private void startBattle(byte enemy, byte kind) {
        // Fades to black in four 100 ms steps before the battle state is set up.
        fadeStep = 1;
        while (fadeStep <= 4) {
            frameDelay(DELAY_SHORT);
            fadeStep++;
        }
        fadeStep = 0;
        // Both members act only when the party has two.
        maxPartyIndex = (byte)(partySize - 1);
        enemyIndex = enemy;
        enemyType = kind;
        // The enemy block is unpacked from two packed ints per enemy, high byte first. enemyLevelHpMpAttack
        // fills slots 20, 21, 23 and 25, and enemyDefenceMagicAgility fills 26-29. Slots 22 and 24 start as
        // copies of 21 and 23, so the enemy begins at full. Each byte is masked to 0-255.
        stats[20] = (short)(enemyLevelHpMpAttack[enemy] >> 24 & 255);
        stats[21] = (short)(enemyLevelHpMpAttack[enemy] >> 16 & 255);
        stats[22] = stats[21];
        stats[23] = (short)(enemyLevelHpMpAttack[enemy] >> 8 & 255);
        stats[24] = stats[23];
        stats[25] = (short)(enemyLevelHpMpAttack[enemy] & 255);
        stats[26] = (short)(enemyDefenceMagicAgility[enemy] >> 24 & 255);
        stats[27] = (short)(enemyDefenceMagicAgility[enemy] >> 16 & 255);
        stats[28] = (short)(enemyDefenceMagicAgility[enemy] >> 8 & 255);
        stats[29] = (short)(enemyDefenceMagicAgility[enemy] & 255);
        cachedFloorId = -1;
        gameState = STATE_BATTLE;
        battleState = 0;
        menuCursor = 0;
        effectId = 0;
        // The fight starts in the command menu with member 0 to act.
        partyIndex = 0;
        subCursor = 0;
        // Needs enemyType set above, since the enemy images are cut at that frame.
        loadBattleSprites();
        if (chapterId == 1 && enemyType == 1 && !bonusUnlocked && equipped[0] == 0) {
            equipped[0] = 1;
        }
        System.gc();
    }

    /**
     * 绘制战斗画面
     */
    private void paintBattle(Graphics graphics) {
        // 敌人绘制位置
        int baseX = enemyX, baseY = enemyY;
        // When the enemy attacks member 1 its sprite is drawn 48 pixels left and 74 up; poses[2]
        // advances its frame while an action plays.
        if (facing == 1) {
            baseX -= 48;
            baseY -= 74;
        }
        int spriteIndex = enemyType;
        if (battleState < 0) {
            spriteIndex += poses[2];
        }

        // 清空画面
        graphics.setColor(0);
        // Drawing order: black fill, background, idle enemy, effect, party, then the acting enemy
        // on top, so an attacking enemy covers the party.
        graphics.fillRect(0, 0, 240, 320);
        // The scene shifts sideways by shakeX, which flips sign every frame while shakeFrames
        // lasts.
        graphics.drawImage(sceneImage, 0 + shakeX, 61, 20);

        // 震动效果
        if (shakeFrames > 0) {
            shakeX = -shakeX;
            shakeFrames--;
        } else {
            shakeX = 0;
        }

        // 绘制敌人
        if (stats[22] > 0 && poses[2] == 0) {
            enemySheet.drawFrameImage(sprites[9], graphics, spriteIndex, baseX + shakeX, baseY, 20);
        }

        // 绘制特效
        if (effectId > 0) {
            spriteSheet.drawFrameImage(sprites[effectId - 2], graphics, effectId, enemyX + shakeX, enemyY, 20);
        }
        spriteSheet.drawFrameImage(sprites[poses[0] + 10], graphics, poses[0] + 9, partyX + shakeX, partyY, 20);

        // 敌人行动帧
        if (stats[22] > 0 && poses[2] > 0) {
            enemySheet.drawFrameImage(sprites[16], graphics, spriteIndex, baseX + shakeX, baseY, 20);
        }

        // The result screen ends the paint without the HUD.
        if (battleState == 4) {
            // 战斗结束
            graphics.drawImage(battleResultBack, 120, 44, 17);
            graphics.setColor(7297864);
            graphics.drawString(resultCode == 0 ? "战斗胜利" : (resultCode == 1 ? "战斗失败" : "脱离战斗"),
                    120, 50, 17);
            if (resultCode == 0) {
                for (byte i = 0; i < resultCount; i++) {
                    graphics.drawString(messages[i], 120, 50 + fontHeight + 4 + (fontHeight + 1) * i, 17);
                }
            }
            return;
        }

        // While an action plays, the HUD shows the target member, or the acting member when the
        // enemy is the target.
        if (battleState < 0) {
            // 绘制当前动作角色状态条
            if (attackerIndex < 2) {
                drawHud(graphics, attackerIndex, -1);
            } else {
                drawHud(graphics, partyIndex, -1);
            }

            // 绘制伤害数值
            if (hitIndex >= 0) {
                int hx, hy;
                // Position by combatant: hitIndex 0-2 member 0, 3-5 member 1, 6-8 the enemy.
                if (hitIndex < 3) {
                    hx = 168; hy = 129;
                } else if (hitIndex < 6) {
                    hx = 120; hy = 55;
                } else {
                    hx = 52; hy = 109;
                }
                graphics.setColor(255, 255, 255);
                String dmgText;
                // Only a zero on a damage kind reads as a miss; zero gains are never shown.
                if (damageValue == 0 && hitIndex % 3 == 0) {
                    dmgText = "失误";
                } else {
                    dmgText = String.valueOf(damageValue);
                }
                // Four white copies offset by one pixel form an outline under the coloured number.
                graphics.drawString(dmgText, hx - 1, hy, 17);
                graphics.drawString(dmgText, hx, hy - 1, 17);
                graphics.drawString(dmgText, hx + 1, hy, 17);
                graphics.drawString(dmgText, hx, hy + 1, 17);
                graphics.setColor(damageColors[hitIndex % 3]);
                graphics.drawString(dmgText, hx, hy, 17);
            }

        } else {
            // 绘制菜单
            drawHud(graphics, subCursor, menuCursor);
            if (battleState == 1 || battleState == 2) {
                byte count = 0;
                byte[] picks;
                byte[] values;
                byte visible;
                String[] labels;
                // Builds the skill list the way buildSkillList does, for the member whose turn it
                // is, with the costs as values.
                if (battleState == 1) {
                    // 绘制法术列表
                    if (partyIndex == 0) {
                        for (byte i = 1; i <= 6; i++) if (skillUnlocked[i] == 1) count++;
                        picks = new byte[count];
                        visible = 0;
                        for (byte i = 1; i <= 6; i++) if (skillUnlocked[i] == 1) picks[visible++] = i;
                    } else {
                        for (byte i = 7; i <= 13; i++) if (skillUnlocked[i] == 1) count++;
                        picks = new byte[count];
                        visible = 0;
                        for (byte i = 7; i <= 13; i++) if (skillUnlocked[i] == 1) picks[visible++] = i;
                    }
                    labels = new String[visible];
                    values = new byte[visible];
                    for (byte i = 0; i < visible; i++) {
                        labels[i] = skillNames[picks[i]];
                        values[i] = skillCost[picks[i]];
                    }
                } else {
                    // 绘制物品列表
                    picks = getItemIndices(20, 29, false);
                    // Item list: owned medicine (ids 20-29) with their counts.
                    visible = (byte)picks.length;
                    labels = new String[visible];
                    values = new byte[visible];
                    for (byte i = 0; i < visible; i++) {
                        labels[i] = itemNames[picks[i]];
                        values[i] = itemCounts[picks[i]];
                    }
                }

                // 绘制列表面板
                graphics.drawImage(panelBackground, 240 - panelWidth >> 1, 320 - panelHeight >> 1, 20);
                if (battleState == 1) {
                    drawText("武器", -1, (320 - panelHeight >> 1) + 8, 13222820, 7297864, 20, graphics);
                } else {
                    drawText("物品", -1, (320 - panelHeight >> 1) + 8, 13222820, 7297864, 20, graphics);
                }

                if (visible == 0) {
                    graphics.setColor(4274466);
                    graphics.drawString("无", (240 - panelWidth >> 1) + (panelWidth >> 1),
                            (320 - panelHeight >> 1) + (panelHeight >> 1), 17);
                } else {
                    // Keys move listCursor without bounds, so it is clamped here and the selection
                    // derived for handleBattleKey; item selections are stored negated.
                    if (listCursor < 0) listCursor = 0;
                    if (listCursor >= visible) listCursor = (byte)(visible - 1);
                    itemSelect = picks[listCursor];
                    if (battleState == 2) itemSelect = (byte)(-itemSelect);

                    // Visible rows fit 116 pixels: with a 16-pixel font, 116 / 18 = 6. The window
                    // starts one above the cursor and is clamped so it never runs past the end or
                    // above 0.
                    int rows = 116 / (fontHeight + 2);
                    byte top = (byte)(listCursor - 1);
                    if (top > visible - rows) top = (byte)(visible - rows);
                    if (top < 0) top = 0;

                    drawWhiteBox(graphics, (240 - panelWidth >> 1) + 7,
                            (listCursor - top) * (fontHeight + 2) + (320 - panelHeight >> 1) + 26,
                            (240 - panelWidth >> 1) + panelWidth - 10,
                            (listCursor - top) * (fontHeight + 2) + (320 - panelHeight >> 1) + 26 + fontHeight);

                    for (byte row = 0; row < rows && top + row < visible; row++) {
                        graphics.setColor(top + row == listCursor ? 0 : 7297864);
                        // Skills the actor cannot afford are drawn grey.
                        if (battleState == 1 && skillCost[picks[top + row]] > stats[4 + partyIndex * 10]) {
                            graphics.setColor(7368816);
                        }
                        graphics.drawString(labels[top + row],
                                (240 - panelWidth >> 1) + 9, row * (fontHeight + 2) + (320 - panelHeight >> 1) + 27, 20);
                        graphics.drawString(String.valueOf(values[top + row]),
                                (240 - panelWidth >> 1) + panelWidth - 20, row * (fontHeight + 2) + (320 - panelHeight >> 1) + 27, 24);
                        // A small right-pointing triangle, lines of 5, 3 and 1 pixels, marks the
                        // selected item; right opens its description.
                        if (battleState == 2 && top + row == listCursor) {
                            graphics.drawLine((240 - panelWidth >> 1) + panelWidth - 50,
                                    row * (fontHeight + 2) + (320 - panelHeight >> 1) + (fontHeight >> 1) - 1 + 24,
                                    (240 - panelWidth >> 1) + panelWidth - 50,
                                    row * (fontHeight + 2) + (320 - panelHeight >> 1) + (fontHeight >> 1) - 1 + 28);
                            graphics.drawLine((240 - panelWidth >> 1) + panelWidth - 49,
                                    row * (fontHeight + 2) + (320 - panelHeight >> 1) + (fontHeight >> 1) - 1 + 25,
                                    (240 - panelWidth >> 1) + panelWidth - 49,
                                    row * (fontHeight + 2) + (320 - panelHeight >> 1) + (fontHeight >> 1) - 1 + 27);
                            graphics.drawLine((240 - panelWidth >> 1) + panelWidth - 48,
                                    row * (fontHeight + 2) + (320 - panelHeight >> 1) + (fontHeight >> 1) - 1 + 26,
                                    (240 - panelWidth >> 1) + panelWidth - 48,
                                    row * (fontHeight + 2) + (320 - panelHeight >> 1) + (fontHeight >> 1) - 1 + 26);
                        }
                    }
                    if (visible > rows) {
                        drawScrollBar(graphics, (240 - panelWidth >> 1) + panelWidth - 10,
                                (320 - panelHeight >> 1) + 30, 3, (fontHeight + 2) * rows, top, visible - top - rows, rows);
                    }
                }
            }
        }
        // The mana message is drawn over whatever phase is showing.
        if (notEnoughMana) {
            drawMessageBox(graphics, "法力不足");
        }
        System.gc();
    }

    /**
     * 处理战斗界面的按键输入
     */
    private void handleBattleKey(int key) {
        if (defeated) repaint();
        // The key that dismisses the mana message does nothing else.
        if (notEnoughMana) {
            notEnoughMana = false;
            return;
        }

        switch (battleState) {
            case 0: // 主战斗菜单
                switch (key) {
                    case 1: // 上移
                        // Commands form a 2x2 grid, 0 and 1 on top, 2 and 3 below; moves only
                        // redraw the HUD.
                        switch (menuCursor) {
                            case 2: menuCursor = 0; break;
                            case 3: menuCursor = 1; break;
                        }
                        redrawNeeded = false;
                        break;
                    case 2: // 左移
                        switch (menuCursor) {
                            case 1: menuCursor = 0; break;
                            case 3: menuCursor = 2; break;
                        }
                        redrawNeeded = false;
                        break;
                    case 5: // 右移
                        switch (menuCursor) {
                            case 0: menuCursor = 1; break;
                            case 2: menuCursor = 3; break;
                        }
                        redrawNeeded = false;
                        break;
                    case 6: // 下移
                        switch (menuCursor) {
                            case 0: menuCursor = 2; break;
                            case 1: menuCursor = 3; break;
                        }
                        redrawNeeded = false;
                        break;
                    case -6: // 确认键
                    case 8:
                        switch (menuCursor) {
                            case 0: // 攻击
                                // Attack targets the enemy (2) with action 0.
                                commitAction(partyIndex, (byte)2, (byte)0);
                                break;
                            case 1: // 法术
                                battleState = 1;
                                listCursor = 0;
                                break;
                            case 2: // 物品
                                battleState = 2;
                                listCursor = 0;
                                break;
                            case 3: // 逃跑
                                // Escape is refused in every chapter 1 fight and in chapters 2-4
                                // against enemy sprite type 3.
                                if (chapterId == 2 && lastEnemyType == 3 || chapterId == 1
                                        || chapterId == 3 && lastEnemyType == 3 || chapterId == 4 && lastEnemyType == 3) {
                                    break;
                                }
                                endBattle(2);
                                break;
                        }
                        break;
                }
                break;
            case 1: // 法术选择
                switch (key) {
                    case -7: // 返回
                        battleState = 0;
                        break;
                    case -6: // 确认
                    case 8:
                        // itemSelect was set by the last paint of the list. Unaffordable skills
                        // raise the message, skills 10-13 need a target member, and all others hit
                        // the enemy.
                        if (skillCost[itemSelect] > stats[4 + partyIndex * 10]) {
                            notEnoughMana = true;
                        } else if (itemSelect >= 10 && itemSelect <= 13) {
                            battleState = 3;
                            subCursor = partyIndex;
                        } else {
                            commitAction(partyIndex, (byte)2, itemSelect);
                        }
                        break;
                    case 1: listCursor--; break;
                    case 6: listCursor++; break;
                }
                break;
            case 2: // 物品选择
                switch (key) {
                    case -7: // 返回
                        battleState = 0;
                        break;
                    case -6: // 确认
                    case 8:
                        // An empty item list ignores confirm. With two members able to act the
                        // target is chosen; otherwise the item goes to member 0.
                        if (getItemIndices(20, 29, false).length == 0) break;
                        if (maxPartyIndex == 1) {
                            battleState = 3;
                            subCursor = partyIndex;
                        } else {
                            commitAction(partyIndex, (byte)0, itemSelect);
                        }
                        break;
                    case 1: listCursor--; break;
                    case 5:
                        // Right shows the selected item's description on the map screen;
                        // itemSelect is negative here, so it is negated back to the item id.
                        if (getItemIndices(20, 29, false).length > 0) {
                            gameState = STATE_MAP;
                            menuState = MENU_ITEM_DETAIL;
                            shopMode = 0;
                            shopItem = (byte)(-itemSelect);
                            battleStarted = true;
                        }
                        break;
                    case 6: listCursor++; break;
                }
                break;
            case 3: // 目标选择
                switch (key) {
                    case -7: // 返回
                        // Going back returns to the list that led here, told apart by the sign of
                        // itemSelect.
                        if (itemSelect > 0) {
                            battleState = 1;
                        } else {
                            battleState = 2;
                        }
                        break;
                    case -6:
                    case 8:
                        commitAction(partyIndex, subCursor, itemSelect);
                        break;
                    case 1:
                    case 5:
                        // Up or right picks member 1 when it can act; left or down picks member 0.
                        if (maxPartyIndex == 1) subCursor = 1;
                        break;
                    case 2:
                    case 6:
                        subCursor = 0;
                        break;
                }
                break;
            case 4: // 战斗结束
                if (key == 8 || key == -6) {
                    // A member 1 knocked out during the fight rejoins with 1 HP.
                    if (defeatPending) {
                        defeatPending = false;
                        maxPartyIndex = 1;
                        if (stats[12] <= 0) stats[12] = 1;
                    }
                    if (defeated) {
                        openMainMenu();
                        defeated = false;
                        repaint();
                    } else {
                        gameState = STATE_MAP;
                        // Winning returns to the map and runs triggers with triggerId set, so type
                        // 5 conditions can follow this fight.
                        triggerId = enemyIndex;
                        runTriggers();
                        frameDelay(DELAY_LONG);
                    }
                    // Battle images are freed once the result screen is left.
                    releaseSprites();
                }
                break;
        }
    }

    /**
     * 提交战斗行动，并轮到敌人行动
     */
    private void commitAction(byte side, byte target, byte action) {
        // -1 puts paintBattle in action mode while executeAction animates.
        battleState = -1;
        executeAction(side, target, action);
        menuCursor = 0;
        // The enemy's HP in stats[22] decides victory right after each party action.
        if (stats[22] <= 0) {
            endBattle(0);
        } else {
            // Turn order: member 0, member 1 when maxPartyIndex allows, then the enemy as index 2.
            // With two members, 0 acts, then 1, then the enemy, then 0 again.
            partyIndex++;
            if (partyIndex > maxPartyIndex) partyIndex = 2;
            else subCursor = partyIndex;
            if (partyIndex == 2) {
                // Enemy turn. It picks a random target from 0 .. maxPartyIndex. On a coin flip it
                // uses its enemySkills skill instead of a plain attack; a table entry of 0 means a
                // plain attack either way.
                executeAction(2, randomInt(maxPartyIndex + 1), randomInt(2) == 0 ? enemySkills[enemyIndex] : 0);
                // The fight is lost only when member 0's HP reaches 0; member 1 at 0 only stops
                // taking turns and being targeted.
                if (stats[2] <= 0) {
                    endBattle(1);
                    return;
                }
                if (stats[12] <= 0) {
                    maxPartyIndex = 0;
                    defeatPending = true;
                }
                partyIndex = 0;
                subCursor = 0;
            }
            // Back to the command menu for the next member.
            battleState = 0;
            subCursor = partyIndex;
        }
    }

    /**
     * 执行战斗行动
     */
    private void executeAction(int side, int index, int action) {
        // side is the actor (0, 1, or 2 for the enemy), index the target, action a negated item
        // id, 0 for a plain attack, 1-2 for strong physical skills, 10-13 for healing, or another
        // skill id. Each branch paints three 100 ms frames before applying its effect and more
        // after.
        attackerIndex = (byte)index;
        lastAction = (byte)action;
        facing = 0;
        hitIndex = -1;
        int damage;
        short hpBefore, mpBefore;

        if (action >= 0) {
            // Skill cost is paid before the effect. skillCost[0] is 0, so a plain attack is free;
            // item actions are negative and skip this.
            stats[4 + side * 10] -= skillCost[action];
        }

        if (action < 0) {
            // 物品使用
            poses[side] = 0;
            // Items heal the target by the item's HP and mana values, capped at the maxima; only
            // the real gains are shown, one after the other.
            itemCounts[-action]--;
            hpBefore = stats[2 + index * 10];
            mpBefore = stats[4 + index * 10];
            stats[2 + 10 * index] += getItemStat((byte)(-action), 1);
            stats[4 + 10 * index] += getItemStat((byte)(-action), 3);
            if (stats[2 + 10 * index] > stats[1 + 10 * index]) stats[2 + 10 * index] = stats[1 + 10 * index];
            if (stats[4 + 10 * index] > stats[3 + 10 * index]) stats[4 + 10 * index] = stats[3 + 10 * index];
            short hpGain = (short)(stats[2 + 10 * index] - hpBefore);
            short mpGain = (short)(stats[4 + 10 * index] - mpBefore);
            if (hpGain > 0) {
                damageValue = hpGain;
                hitIndex = (byte)(1 + index * 3);
                frameDelay(DELAY_SHORT); frameDelay(DELAY_SHORT); frameDelay(DELAY_SHORT);
            }
            if (mpGain > 0) {
                damageValue = mpGain;
                hitIndex = (byte)(2 + index * 3);
                frameDelay(DELAY_SHORT); frameDelay(DELAY_SHORT); frameDelay(DELAY_SHORT);
            }
        } else if (action <= 2) {
            // 普通攻击
            if (attackerIndex == 2) {
                // The screen shakes when the enemy is hit.
                startShake(3);
            }
            if (index == 0) facing = -1;
            if (index == 1) facing = 1;
            poses[side] = 1;
            frameDelay(DELAY_SHORT); frameDelay(DELAY_SHORT); frameDelay(DELAY_SHORT);

            int calc = 0;
            // The evasion test below misses when randomInt(attacker slot 9 * (attacker level + 1)
            // / target level) falls below target slot 9 / (attacker level + 1): with slot 9 values
            // 10 and 25, both at level 10, that is randomInt(11) < 2, a 2 in 11 chance.
            hitIndex = (byte)(index * 3);
            // 闪避判定
            if (randomInt(getStat(9 + side * 10) * (stats[side * 10] + 1) / stats[index * 10]) < getStat(9 + index * 10) / (stats[side * 10] + 1)) {
                calc = 0;
            } else {
                // 伤害计算
                if (getStat(5 + side * 10) - getStat(6 + index * 10) < 10) {
                    // With attack and defence less than 10 apart, damage is attack² / (defence *
                    // 3); otherwise (attacker level + 2) * difference / (target level + 2). Both
                    // add randomInt(attacker level * 2): attack 30 against defence 25 gives 900 /
                    // 75 = 12 plus 0 to 2 * level - 1.
                    calc = getStat(5 + side * 10) * getStat(5 + side * 10) / (getStat(6 + index * 10) * 3) + randomInt(stats[side * 10] * 2);
                } else {
                    calc = (stats[side * 10] + 2) * (getStat(5 + side * 10) - getStat(6 + index * 10)) / (stats[index * 10] + 2) + randomInt(stats[side * 10] * 2);
                }
                // Actions 1 and 2 multiply by 4/3 and 8/5; a plain attack doubles with chance slot
                // 9 / 999.
                if (action == 1) calc = calc * 4 / 3;
                if (action == 2) calc = calc * 8 / 5;
                if (action == 3) calc = calc * 23 / 10;
                if (action == 0 && randomInt(999) < getStat(9 + side * 10)) calc *= 2;
                // At least 1 damage, exactly 1 against defence above 250, and a third against
                // enemy indexes above 26.
                if (calc < 1) calc = 1;
                if (getStat(6 + index * 10) > 250) calc = 1;
                if (enemyIndex > 26) calc /= 3;
            }
            damageValue = (short)calc;
            frameDelay(DELAY_SHORT); frameDelay(DELAY_SHORT); frameDelay(DELAY_SHORT);
            // HP drops only after the number has been shown, and stops at 0.
            stats[2 + 10 * index] -= damageValue;
            if (stats[2 + 10 * index] < 0) stats[2 + 10 * index] = 0;

        } else if (action > 9 && action <= 13) {
            // 补助技能
            poses[side] = 2;
            frameDelay(DELAY_SHORT); frameDelay(DELAY_SHORT); frameDelay(DELAY_SHORT);
            // hpBefore and mpBefore hold the two members' current HP (stats[2] and stats[12]),
            // since these skills only heal. Skill 10 restores a fifth of the target's maximum and
            // 11 all of it; 12 and 13 restore 7/20 and 12/20 to both members.
            hpBefore = stats[2];
            mpBefore = stats[12];
            if (action <= 11) {
                stats[2 + 10 * index] += stats[1 + 10 * index] * (1 + (action - 10) * 4) / 5;
            } else {
                stats[2] += stats[1] * (7 + (action - 12) * 5) / 20;
                stats[12] += stats[11] * (7 + (action - 12) * 5) / 20;
            }
            if (stats[2] > stats[1]) stats[2] = stats[1];
            if (stats[12] > stats[11]) stats[12] = stats[11];
            short hpGain = (short)(stats[2] - hpBefore);
            short mpGain = (short)(stats[12] - mpBefore);
            // Gains are shown as hitIndex 1 for member 0 and 4 for member 1, the HP-gain kind of
            // each.
            if (hpGain > 0) {
                damageValue = hpGain;
                hitIndex = 1;
                frameDelay(DELAY_SHORT); frameDelay(DELAY_SHORT); frameDelay(DELAY_SHORT);
            }
            if (mpGain > 0) {
                damageValue = mpGain;
                hitIndex = 4;
                frameDelay(DELAY_SHORT); frameDelay(DELAY_SHORT); frameDelay(DELAY_SHORT);
            }
        } else {
            // 技能攻击
            if (attackerIndex == 2) {
                startShake(3);
            }
            if (action > 13) facing = 0;
            if (action <= 13) {
                switch (action) {
                    // Skills 3 and 4 share effect frame 15; 5 and 6 use 16 and 17.
                    case 3: case 4: effectId = 15; break;
                    case 5: effectId = 16; break;
                    case 6: effectId = 17; break;
                }
            }
            poses[side] = 2;
            frameDelay(DELAY_SHORT); frameDelay(DELAY_SHORT); frameDelay(DELAY_SHORT);
            effectId = 0;
            // Skill damage pits the attacker's slot 7 times attackFactor against the target's slot
            // 8, split at a difference of 10 as above. Slot 7 at 80, factor 2 and slot 8 at 10
            // give 160 - 10 = 150, so 80 * 150 * 2 / (10 * 5) = 480 plus the random part.
            if (getStat(7 + side * 10) * attackFactor[action] - getStat(8 + index * 10) < 10) {
                damage = getStat(7 + side * 10) * attackFactor[action] * getStat(7 + side * 10) / (getStat(8 + index * 10) * 3) + randomInt(stats[side * 10] * 2);
            } else {
                damage = getStat(7 + side * 10) * (getStat(7 + side * 10) * attackFactor[action] - getStat(8 + index * 10)) * 2 / (getStat(8 + index * 10) * 5) + randomInt(stats[side * 10] * 2);
            }
            // Enemy index 30 takes a third.
            if (enemyIndex == 30) damage /= 3;
            damageValue = (short)damage;
            hitIndex = (byte)(index * 3);
            frameDelay(DELAY_SHORT); frameDelay(DELAY_SHORT); frameDelay(DELAY_SHORT);
            stats[2 + 10 * index] -= damageValue;
            if (stats[2 + 10 * index] < 0) stats[2 + 10 * index] = 0;

            // Skills above 22 also hit the other party member with their own damage roll. In the
            // shown tables only enemySkills entries, used by enemies, exceed 22.
            if (action > 22) {
                hitIndex = (byte)((1 - index) * 3);
                if (getStat(7 + side * 10) * attackFactor[action] - getStat(8 + (1 - index) * 10) < 10) {
                    damage = getStat(7 + side * 10) * attackFactor[action] * getStat(7 + side * 10) / (getStat(8 + (1 - index) * 10) * 3) + randomInt(stats[side * 10] * 2);
                } else {
                    damage = getStat(7 + side * 10) * (getStat(7 + side * 10) * attackFactor[action] - getStat(8 + (1 - index) * 10)) * 2 / (getStat(8 + (1 - index) * 10) * 5) + randomInt(stats[side * 10] * 2);
                }
                if (enemyIndex == 30) damage /= 3;
                damageValue = (short)damage;
                frameDelay(DELAY_SHORT); frameDelay(DELAY_SHORT); frameDelay(DELAY_SHORT);
                stats[2 + 10 * (1 - index)] -= damageValue;
                if (stats[2 + 10 * (1 - index)] < 0) stats[2 + 10 * (1 - index)] = 0;
            }
        }
        // Every branch ends in idle poses with no number shown, painted for three more frames.
        poses[side] = 0;
        facing = 0;
        hitIndex = -1;
        lastAction = 0;
        frameDelay(DELAY_SHORT); frameDelay(DELAY_SHORT); frameDelay(DELAY_SHORT);
    }

    /**
     * 结束战斗
     */
    private void endBattle(int resultKind) {
        // resultKind is 0 win, 1 loss, 2 escape; -1 also sets a party of two and then takes the
        // win path. The result phase is set first in every case.
        if (resultKind == -1) {
            partySize = 2;
        }
        resultCode = (byte)resultKind;
        battleState = 4;
        // Escape leaves at once: after three frames the map returns, a member at 0 HP gets 1, and
        // the battle images are freed.
        if (resultKind == 2) {
            frameDelay(DELAY_SHORT); frameDelay(DELAY_SHORT); frameDelay(DELAY_SHORT);
            gameState = STATE_MAP;
            if (stats[2] <= 0) stats[2] = 1;
            if (stats[12] <= 0) stats[12] = 1;
            frameDelay(DELAY_LONG);
            releaseSprites();
        } else if (resultKind == 1) {
            // A loss waits on the result screen; its confirm returns to the main menu.
            defeated = true;
            frameDelay(DELAY_LONG);
        } else {
            if (chapterId == 1 && lastEnemyType == 1 && !bonusUnlocked) {
                bonusUnlocked = true;
            }
            partyIndex = 0;
            subCursor = 0;

            // Win: messages[0] is the experience line and later lines go in at resultCount + 1.
            // Totals cap at 14745, which saveGame stores as 147 and 45 and loadGame reads back
            // with an unsigned mask.
            messages = new String[10];
            resultCount = 0;
            messages[0] = new StringBuffer().append("获得").append(expReward[enemyIndex]).append("点经验值").toString();
            stats[30] += expReward[enemyIndex];
            if (stats[30] > 14745) stats[30] = 14745;
            // Member 1 gains experience only while still able to act.
            if (maxPartyIndex == 1) {
                stats[31] += expReward[enemyIndex];
            }
            if (stats[31] > 14745) stats[31] = 14745;

            byte levelUps = checkLevelUps();
            if (levelUps % 2 == 1) {
                resultCount++;
                messages[resultCount] = "龙升级";
            }
            if (levelUps >= 2) {
                resultCount++;
                messages[resultCount] = "微金升级";
            }

            // 掉落物品
            int dropId = enemyDrops[enemyIndex] % itemCounts.length;
            // A table value of 100 would give item 100 % 32 = 4. Enemies above index 18 always
            // drop; others drop with a 4 in 10 chance. Counts stop at 99.
            if (dropId > 0 && (enemyIndex > 18 || randomInt(10) < 4)) {
                itemCounts[dropId]++;
                if (itemCounts[dropId] > 99) itemCounts[dropId] = 99;
                resultCount++;
                messages[resultCount] = new StringBuffer().append("获得").append(itemNames[dropId]).toString();
            }
            // Turns the last index into a count that includes messages[0]: experience plus one
            // drop gives 2.
            resultCount++;
        }
    }

    /**
     * 绘制滚动条
     */
    private static void drawScrollBar(Graphics graphics, int x, int y, int w, int h, int a, int b, int c) {
        // a rows lie above the window, b below and c are visible. The thumb is h * c / (a + b + c)
        // tall and starts (h - filled) * a / (a + b) down: h 90, a 2, b 4, c 3 give a 30-pixel
        // thumb 20 down. Callers draw it only for lists longer than the window, which keeps a + b
        // above 0.
        int filled = h * c / (a + b + c);
        graphics.setColor(10608633);
        graphics.drawLine(x + (w >> 1), y, x + (w >> 1), y + h);
        int top = (h - filled) * a / (a + b);
        graphics.setColor(9519360);
        graphics.fillRect(x, y + top, w, filled);
    }

    /**
     * 绘制圆角矩形面板，可选填充
     */
    static void drawPanel(Graphics graphics, int x1, int y1, int x2, int y2, boolean fill) {
        // Optionally blacks out the area, then draws a filled rounded box with four nested
        // outlines and two short highlight lines inset a quarter from each end.
        if (fill) {
            graphics.setColor(0);
            graphics.fillRect(x1, y1, x2 - x1 + 1, y2 - y1);
        }
        graphics.setColor(16314600);
        graphics.fillRoundRect(x1, y1, x2 - x1, y2 - y1, 3, 3);
        graphics.setColor(550960);
        graphics.drawRoundRect(x1, y1, x2 - x1, y2 - y1, 3, 3);
        graphics.setColor(15903242);
        graphics.drawRoundRect(x1 + 1, y1 + 1, x2 - x1 - 2, y2 - y1 - 2, 3, 3);
        graphics.setColor(11498064);
        graphics.drawRoundRect(x1 + 2, y1 + 2, x2 - x1 - 4, y2 - y1 - 4, 3, 3);
        graphics.setColor(1318981);
        graphics.drawRoundRect(x1 + 3, y1 + 3, x2 - x1 - 6, y2 - y1 - 6, 3, 3);
        graphics.setColor(16569940);
        graphics.drawLine(x1 + (x2 - x1 >> 2), y1 + 1, x2 - (x2 - x1 >> 2), y1 + 1);
        graphics.drawLine(x1 + (x2 - x1 >> 2), y2 - 1, x2 - (x2 - x1 >> 2), y2 - 1);
    }

    /**
     * 绘制白色矩形框（用于菜单选中背景）
     */
    private static void drawWhiteBox(Graphics graphics, int x1, int y1, int x2, int y2) {
        // Fills between the two corners, inset by 2 at the top-left and 1 at the bottom-right.
        graphics.setColor(16777215);
        graphics.fillRect(x1 + 2, y1 + 2, x2 - x1 - 3, y2 - y1 - 3);
    }

    /**
     * 绘制菜单列表
     */
    public static void drawMenuList(Graphics graphics, String[] items, int selected, int x, int y, boolean centered) {
        // Rows are centred vertically on y at fontHeight + 4 spacing and horizontally on x by the
        // anchor; the selected row is drawn one pixel up and left in black.
        int lineHeight = fontHeight + 4;
        for (byte i = 0; i < items.length; i++) {
            int rowY = y - (lineHeight * items.length >> 1) - 10 + i * lineHeight + 13;
            if (i == selected) {
                graphics.setColor(0);
                graphics.drawString(items[i], x - 1, rowY - 1, 17);
            } else {
                graphics.setColor(7297864);
                graphics.drawString(items[i], x, rowY, 17);
            }
        }
    }

    /**
     * 绘制法术列表界面
     */
    private void drawMagicPage(Graphics graphics) {
        // Coordinates below are relative to the panel's top-left after this translate.
        graphics.translate(240 - panelWidth >> 1, 320 - panelHeight >> 1);
        graphics.drawImage(panelBackground, 0, 0, 20);
        drawText("法术", 70, 8, 13222820, 7297864, 20, graphics);
        // Portrait frame 8 for member 0 or 18 for member 1, then that member's current and maximum
        // mana.
        spriteSheet.drawFrame(graphics, optionCursor == 0 ? 8 : 18, 5, 8, 20, false);
        graphics.setColor(7297864);
        graphics.drawString(new StringBuffer("灵:").append(stats[optionCursor * 10 + 4]).append('/').append(stats[optionCursor * 10 + 3]).toString(), 62, 36, 20);

        int total = skillIds.length;
        // Three rows show; the window starts one row above the cursor and is clamped into the
        // list. With 5 skills and the cursor on 4 it starts at 2, and the cursor is the third row.
        int first = listIndex - 1;
        int areaH = panelHeight - 70;
        int rowH = areaH / 3;
        if (first > total - 3) first = total - 3;
        if (first < 0) first = 0;

        int thumbY = (listIndex - first) * rowH + 67;
        drawWhiteBox(graphics, 10, thumbY, panelWidth - 14, thumbY + rowH - 1);

        for (byte row = 0; row < 3 && first + row < total; row++) {
            // Unaffordable skills are greyed whatever the selection.
            if (skillCost[skillIds[first + row]] > stats[4 + optionCursor * 10]) {
                graphics.setColor(7237230);
            } else {
                if (first + row == listIndex) {
                    graphics.setColor(0);
                } else {
                    graphics.setColor(7297864);
                }
            }
            graphics.drawString(skillNames[skillIds[first + row]], 14, row * rowH + 70, 20);
            graphics.drawString(Integer.toString(skillCost[skillIds[first + row]]), panelWidth - 20, row * rowH + 70, 24);
        }
        if (total > 3) {
            drawScrollBar(graphics, panelWidth - 10, 64, 3, areaH - 6, listIndex, total - first - 3, 3);
        }
    }

    /**
     * 载入战斗用的图像帧
     */
    public void loadBattleSprites() {
        // Cuts every battle image up front, so enemySheet must exist and enemyType must already be
        // set.
        sprites[0] = spriteSheet.createFrameImage(29);
        sprites[1] = spriteSheet.createFrameImage(8);
        sprites[2] = spriteSheet.createFrameImage(30);
        sprites[3] = spriteSheet.createFrameImage(31);
        sprites[4] = spriteSheet.createFrameImage(32);
        sprites[5] = spriteSheet.createFrameImage(25);
        sprites[6] = spriteSheet.createFrameImage(26);
        sprites[7] = spriteSheet.createFrameImage(27);
        sprites[8] = spriteSheet.createFrameImage(28);
        sprites[9] = enemySheet.createFrameImage(enemyType);
        sprites[10] = spriteSheet.createFrameImage(9);
        sprites[11] = spriteSheet.createFrameImage(10);
        sprites[12] = spriteSheet.createFrameImage(11);
        sprites[13] = spriteSheet.createFrameImage(15);
        sprites[14] = spriteSheet.createFrameImage(16);
        sprites[15] = spriteSheet.createFrameImage(17);
        sprites[16] = enemySheet.createFrameImage(enemyType + 1);
    }

    /**
     * 释放战斗用的图像帧
     */
    public void releaseSprites() {
        // Drops the references so the images can be collected.
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = null;
        }
        System.gc();
    }

    /**
     * 绘制战斗状态栏与指令图标
     */
    private void drawHud(Graphics graphics, int side, int selected) {
        // Paints the lower command bar and the upper enemy panel. The enemy HP bar is 50 pixels
        // wide: 30 of 120 HP draws 30 * 50 / 120 = 12.
        int barWidth = 164;
        graphics.drawImage(sprites[0], 0, 251, 20);
        graphics.drawImage(sprites[1], 183, 249, 20);
        // lastEnemyType records the enemy sprite while it stands; the escape rules and the portrait
        // offset read it.
        if (stats[22] > 0 && poses[2] == 0) {
            lastEnemyType = enemyType;
        }
        graphics.setColor(16777215);
        graphics.drawRect(33, 33, 51, 4);
        if (stats[22] > 0) {
            graphics.setColor(65280);
            graphics.drawLine(34, 35, 34 + stats[22] * 50 / stats[21], 35);
        }
        // The enemy portrait is a 23-pixel window onto its idle frame, shifted per chapter and
        // enemy type by enemyPortraitOffsets; lastEnemyType must be at least 1 here.
        graphics.setClip(5, 18, 23, 23);
        graphics.drawImage(sprites[9], 5 + enemyPortraitOffsets[chapterId][(lastEnemyType - 1) * 2],
                18 + enemyPortraitOffsets[chapterId][(lastEnemyType - 1) * 2 + 1], 20);
        graphics.setClip(0, 16, 54, 27);
        graphics.drawImage(portraitFrame, 0, 16, 20);
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(sprites[3], 94, 23, 20);
        drawNumberPair(stats[22], stats[21], 106, 23, graphics);
        graphics.setColor(16777215);
        graphics.drawLine(34, 25, 84, 25);
        graphics.drawLine(89, 33, 139, 33);
        graphics.drawLine(84, 25, 89, 33);
        graphics.drawImage(sprites[4], 0, 230, 20);
        graphics.drawImage(sprites[3], 0, 210, 20);
        // The member's HP and mana as numbers and as 98-pixel bars.
        drawNumberPair(stats[side * 10 + 2], stats[side * 10 + 1], 8, 210, graphics);
        if (stats[side * 10 + 2] > 0) {
            graphics.setColor(16711680);
            graphics.drawLine(0, 222, stats[side * 10 + 2] * 98 / stats[side * 10 + 1], 222);
        }
        if (stats[side * 10 + 4] > 0) {
            graphics.setColor(255);
            graphics.drawLine(0, 242, stats[side * 10 + 4] * 98 / stats[side * 10 + 3], 242);
        }
        graphics.setColor(16777215);
        graphics.drawRect(-1, 220, 100, 4);
        graphics.drawRect(-1, 240, 100, 4);
        drawNumberPair(stats[side * 10 + 4], stats[side * 10 + 3], 8, 230, graphics);
        // The four command icons; the cursor over the selected one appears on alternate calls
        // only.
        for (int i = 0; i <= 3; i++) {
            graphics.drawImage(sprites[5 + i], iconX[i] & 0xff, iconY[i], 20);
        }
        if (selected >= 0 && animToggle) {
            graphics.drawImage(sprites[2], (cursorXs[selected] & 0xff) - 5, cursorYs[selected], 20);
        }
        animToggle = !animToggle;
    }

    /**
     * 用数字图绘制 "当前/最大" 数值
     */
    public void drawNumberPair(int value, int max, int x, int y, Graphics graphics) {
        // Draws value, a slash and max from the digit strip: each glyph is 4 pixels wide at a
        // 5-pixel pitch, and the slash sits after the ten digits at offset 40. For 85/120 the
        // digits 8 and 5 fill two cells, the slash the third, and 120 starts at the fourth.
        int digits = drawDigits(graphics, value / 100, value / 10 % 10, value % 10, 0, x, y);
        int maxHundreds = max / 100;
        int maxTens = max / 10 % 10;
        int maxOnes = max % 10;
        // 斜杠
        graphics.setClip(x + 5 * digits, y, 4, 6);
        graphics.drawImage(numberSheet, x + 5 * digits - 40, y, 20);
        digits++;
        drawDigits(graphics, maxHundreds, maxTens, maxOnes, digits, x, y);
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * 绘制最多三位数字，返回绘制的位数
     */
    public int drawDigits(Graphics graphics, int hundreds, int tens, int ones, int offset, int x, int y) {
        // Cuts each digit from numberSheet by clipping a 4x6 cell and shifting the sheet left by 4
        // * digit. Leading zeros are dropped, so 7 takes one cell and 0 still draws one; the
        // return value is the cells used.
        if (hundreds > 0) {
            graphics.setClip(x + 5 * offset, y, 4, 6);
            graphics.drawImage(numberSheet, x + 5 * offset - 4 * hundreds, y, 20);
            graphics.setClip(x + 5 * (offset + 1), y, 4, 6);
            graphics.drawImage(numberSheet, x + 5 * (offset + 1) - 4 * tens, y, 20);
            graphics.setClip(x + 5 * (offset + 2), y, 4, 6);
            graphics.drawImage(numberSheet, x + 5 * (offset + 2) - 4 * ones, y, 20);
            return 3;
        }
        if (tens > 0) {
            graphics.setClip(x + 5 * offset, y, 4, 6);
            graphics.drawImage(numberSheet, x + 5 * offset - 4 * tens, y, 20);
            graphics.setClip(x + 5 * (offset + 1), y, 4, 6);
            graphics.drawImage(numberSheet, x + 5 * (offset + 1) - 4 * ones, y, 20);
            return 2;
        }
        graphics.setClip(x + 5 * offset, y, 4, 6);
        graphics.drawImage(numberSheet, x + 5 * offset - 4 * ones, y, 20);
        return 1;
    }

    /**
     * 绘制法术详情
     */
    private void drawSpellDetail(Graphics graphics) {
        // Panel-relative preview of both members' HP before and after the selected heal.
        graphics.translate(240 - panelWidth >> 1, 320 - panelHeight >> 1);
        drawPanel(graphics, -7, 30, panelWidth + 7, panelHeight - 30, true);
        graphics.setColor(4274466);
        graphics.drawString("法术", 15, 40, 20);
        graphics.setColor(7297864);
        graphics.drawString(skillNames[selectedId], 60, 40, 20);

        // Previews the MENU_SPELL_TARGET heal; both must use the same bonus values.
        int bonus = 0;
        if (selectedId == 10) bonus = 4;
        if (selectedId == 11) bonus = 16;
        if (selectedId == 12) bonus = 7;
        if (selectedId == 13) bonus = 12;
        short hpNew = (short)(stats[2] + stats[1] * bonus / 20);
        short mpNew = (short)(stats[12] + stats[11] * bonus / 20);
        if (hpNew > stats[1]) hpNew = stats[1];
        if (mpNew > stats[11]) mpNew = stats[11];
        int lineH = fontHeight + 4;

        // Skills 10 and 11 highlight only the chosen member's row; 12 and 13 highlight both.
        if (selectedId <= 11) {
            int rowY = 57 + targetIndex * lineH;
            drawWhiteBox(graphics, -2, rowY, panelWidth + 2, rowY + fontHeight + 5);
            graphics.setColor(targetIndex == 0 ? 7297864 : 4274466);
            graphics.drawString(new StringBuffer().append("龙 命: ").append(stats[2]).append("->").append(hpNew).toString(), 2, 60, 20);
            graphics.setColor(targetIndex == 1 ? 7297864 : 4274466);
            graphics.drawString(new StringBuffer().append("微金 命: ").append(stats[12]).append("->").append(mpNew).toString(), 2, 60 + lineH, 20);
        } else {
            drawWhiteBox(graphics, -2, 57, panelWidth + 2, 72 + lineH);
            graphics.setColor(7297864);
            graphics.drawString(new StringBuffer().append("龙 命:").append(stats[2]).append("->").append(hpNew).toString(), 2, 60, 20);
            graphics.drawString(new StringBuffer().append("微金 命:").append(stats[12]).append("->").append(mpNew).toString(), 2, 60 + lineH, 20);
        }
    }

    /**
     * 绘制错误页面
     */
    private void paintError(Graphics graphics) {
        // Full-screen panel with a title, the lines of errorLines and a right-aligned return
        // label.
        drawPanel(graphics, 0, 0, 238, 318, true);
        graphics.setColor(4274466);
        graphics.drawString("出错了", 120, 9, 17);
        for (int i = 0; i < errorLines.length; i++) {
            graphics.drawString(errorLines[i], 9, 26 + i * fontHeight, 20);
        }
        graphics.setColor(7297864);
        graphics.drawString("返回", 237, 317, 40);
    }

    /**
     * 渐变消失效果
     */
    private void drawFadeLines(Graphics graphics) {
        // For fadeStep s, the first 2 * s lines of every 8-line band are blacked out across 41
        // bands: step 1 covers a quarter of the screen and step 4 all of it.
        graphics.setColor(0);
        for (byte i = 0; i < 41; i++) {
            for (byte j = 0; j <= (fadeStep << 1) - 1; j++) {
                int y = (i << 3) + j;
                graphics.drawLine(0, y, 240, y);
            }
        }
    }

    /**
     * 加载界面
     */
    private void drawLoading(Graphics graphics) {
        // handleKey clears backgroundImage while on the map, so it is loaded again when needed.
        if (backgroundImage == null) {
            backgroundImage = loadImage("/m.png");
        }
        graphics.drawImage(backgroundImage, 0, 0, 0);
        graphics.setColor(16711680);
        graphics.drawString(new StringBuffer().append("第").append(chapterId + 1).append("章").toString(), 120, 160, 17);
        graphics.drawString("读取中", 120, 180, 17);
        graphics.drawImage(loadingImageA, 42, 280, 20);
        graphics.setClip(56, 283, loadProgress, 188);
        graphics.drawImage(loadingImageB, 56, 283, 20);
        graphics.setClip(0, 0, 240, 320);
        // Leaves the loading screen only when the stage is ready and the bar is at least 130
        // pixels, which takes 26 paints of 5 from 0. The clip width is loadProgress, so the bar
        // image is uncovered 5 pixels per paint.
        if (loadStep == 1 && loadProgress >= 130) {
            gameState = STATE_MAP;
        }
        loadProgress += 5;
    }

    /**
     * 绘制中央提示框
     */
    static void drawMessageBox(Graphics graphics, String text) {
        // Centred box and text at mid-screen, shared by saves, the task page and battle messages.
        graphics.drawImage(messageBoxBack, 120, 320 - fontHeight - 16 >> 1, 17);
        graphics.setColor(4274466);
        graphics.drawString(text, 120, 320 - fontHeight >> 1, 17);
    }

    /**
     * 装备界面（index = 0 龙 / 1 微金）
     */
    private void drawEquipPage(Graphics graphics, int index) {
        // Header with portrait and level, then the three equipped item names of member index, each
        // beside its slot icon.
        drawLevelHeader(graphics, index);
        drawText("装备", 70, 8, 13222820, 7297864, 20, graphics);
        graphics.translate((240 - panelWidth >> 1) - 28, (320 - panelHeight >> 1) - 52);
        int x = 28, y = 44, labelW;
        spriteSheet.drawFrameSafely(graphics, 20, x - 25, y - 2);
        spriteSheet.drawFrameSafely(graphics, 21, x - 25, y + 23);
        spriteSheet.drawFrameSafely(graphics, 22, x - 25, y + 48);
        graphics.setColor(7297864);
        graphics.drawString("武器：", x, y, 20);
        graphics.drawString("服装：", x, y + 25, 20);
        graphics.drawString("饰品：", x, y + 50, 20);
        graphics.setColor(7297864);
        labelW = font.stringWidth("武器：") + 3;
        graphics.drawString(itemNames[equipped[0 + index * 3]], x + labelW, y, 20);
        graphics.drawString(itemNames[equipped[1 + index * 3]], x + labelW, y + 25, 20);
        graphics.drawString(itemNames[equipped[2 + index * 3]], x + labelW, y + 50, 20);
        graphics.translate(0, 0);
    }

    /**
     * 绘制等级头部
     */
    private void drawLevelHeader(Graphics graphics, int index) {
        // Portrait frame 8 or 18 and the member's level from slot 0 of its block.
        graphics.translate(240 - panelWidth >> 1, 320 - panelHeight >> 1);
        graphics.drawImage(panelBackground, 0, 0, 20);
        spriteSheet.drawFrame(graphics, index == 0 ? 8 : 18, 7, 14, 20, false);
        graphics.setColor(index == 0 ? 7297864 : 4274466);
        graphics.drawString(new StringBuffer().append(stats[10 * index]).append("级").toString(), panelWidth - 30, 30, 24);
        graphics.translate(0, 0);
    }

    /**
     * 绘制状态页面
     */
    private void drawStatusPage(Graphics graphics, int index) {
        // Experience against the next level threshold, current and maximum HP and mana as stored,
        // then attack, defence and slot 9 through getStat, so equipment bonuses are included.
        drawLevelHeader(graphics, index);
        drawText("属性", 70, 8, 13222820, 7297864, 20, graphics);
        int colA = 8, colB = 120, rowY = 76, rowH = 19;
        graphics.setColor(7297864);
        graphics.setFont(font);
        StringBuffer buffer = new StringBuffer();
        graphics.drawString(buffer.append("经验:").append(stats[30 + index]).append('/').append(levelExp[stats[10 * index] + 1]).toString(), colA, rowY, 20);
        buffer.setLength(0);
        graphics.drawString(buffer.append("生命:").append(stats[index * 10 + 2]).append('/').append(stats[index * 10 + 1]).toString(), colA, rowY + rowH, 20);
        buffer.setLength(0);
        graphics.drawString(buffer.append("灵力:").append(stats[index * 10 + 4]).append('/').append(stats[index * 10 + 3]).toString(), colA, rowY + rowH * 2, 20);
        buffer.setLength(0);
        graphics.drawString(buffer.append("攻:").append(getStat(index * 10 + 5)).toString(), colB, rowY, 20);
        buffer.setLength(0);
        graphics.drawString(buffer.append("防:").append(getStat(index * 10 + 6)).toString(), colB, rowY + rowH, 20);
        buffer.setLength(0);
        graphics.drawString(buffer.append("敏:").append(getStat(index * 10 + 9)).toString(), colB, rowY + rowH * 2, 20);
    }

    /**
     * 绘制物品信息详情
     */
    private void drawItemInfo(Graphics graphics, boolean isUse, byte itemId, int mode) {
        graphics.translate(240 - panelWidth >> 1, 320 - panelHeight >> 1);
        // mode is the category 0-3; -1 derives it from the same id ranges as listStart and
        // listEnd.
        if (mode == -1) {
            if (itemId < 9) mode = 0;
            else if (itemId < 15) mode = 1;
            else if (itemId < 20) mode = 2;
            else mode = 3;
        }
        graphics.drawImage(panelBackground, 0, 0, 20);
        drawText("说明", 70, 8, 13222820, 7297864, 20, graphics);
        int lineGap = fontHeight + 1;
        int charW = font.charWidth('勇');
        int boxX = 74, boxY = 6, boxW = charW * 3 + 10;
        // The target box appears only when using an item from the inventory with two members;
        // subSelect marks the chosen row.
        if (isUse && partySize != 1) {
            graphics.setColor(16494867);
            graphics.drawRect(boxX, boxY, boxW, fontHeight * 3 + 7);
            graphics.drawRect(boxX, boxY, boxW, fontHeight + 3);
            graphics.drawString(mode == 3 ? "使 用" : "装 备", boxX + (boxW >> 1), 8, 17);
            int selY = boxY + fontHeight + 3 + subSelect * (fontHeight + 2);
            drawWhiteBox(graphics, boxX + 2, selY + 2, boxX + boxW - 2, selY + fontHeight + 2);
            graphics.setColor(subSelect == 0 ? 7297864 : 4274466);
            graphics.drawString("龙", boxX + (boxW >> 1), boxY + fontHeight + 5, 17);
            graphics.setColor(subSelect == 1 ? 7297864 : 4274466);
            graphics.drawString("微金", boxX + (boxW >> 1), boxY + (fontHeight << 1) + 6, 17);
        }
        int iconY = 32;
        graphics.setColor(7297864);
        // With glyphs narrower than 14 pixels the category icon fits before the name.
        if (charW < 14) {
            spriteSheet.drawFrameSafely(graphics, mode + 20, 7, iconY);
            graphics.drawString(itemNames[itemId], 26, iconY, 20);
        } else {
            graphics.drawString(itemNames[itemId], 7, iconY, 20);
        }
        graphics.setColor(4274466);
        graphics.drawString(new StringBuffer().append(isUse ? "数量:" : "拥有数量:").append(String.valueOf(itemCounts[itemId])).toString(), 7, iconY + lineGap, 20);
        // Descriptions wrap at panelWidth - 8, and a newline also breaks a line.
        String[] lines = wrapText(itemDescriptions[itemId], panelWidth - 8, font, '\n');
        for (int i = 0; i < lines.length; i++) {
            graphics.drawString(lines[i], 7, i * fontHeight + 70, 20);
        }
    }

    /**
     * 绘制物品列表分页
     */
    private void drawItemPage(Graphics graphics, int index) {
        graphics.translate(240 - panelWidth >> 1, 320 - panelHeight >> 1);
        // A negative index draws the inventory, where the tab bar owns the header and listItems
        // comes from the menu code. A shop category rebuilds listItems on every paint: buying
        // lists every id from listStart to listEnd - 1, owned or not, and selling only owned ones.
        if (index < 0) {
            InventoryBar.paint(graphics, false);
        } else {
            listItems = getItemIndices(listStart[index], listEnd[index] - 1, index < 4);
            drawPanel(graphics, 0, 0, panelWidth - 1, panelWidth - 1, false);
            graphics.setColor(16494867);
            graphics.drawLine(1, fontHeight + 8, panelWidth - 1, fontHeight + 8);
            graphics.setColor(4274466);
            graphics.drawString(shopCategories[index], 1, 6, 20);
        }

        int top = listIndex - 1;
        int areaH = panelHeight - 38;
        // Rows that fit: 82 / fontHeight, one fewer when panelHeight - 38 divides evenly. With a
        // 16-pixel font, 82 / 16 = 5 and 112 divides evenly, so 4 rows show.
        int rows = 82 / fontHeight;
        if (areaH % fontHeight == 0) rows--;
        int rowStep = 20;
        if (listItems.length != 0) {
            if (top + rows > listItems.length) top = listItems.length - rows;
            if (top < 0) top = 0;
            for (int row = 0; row < rows; row++) {
                int rowY = 46 + row * rowStep;
                if (top + row >= listItems.length) break;
                if (top + row == listIndex) {
                    drawWhiteBox(graphics, 12, 44 + row * rowStep, panelWidth - 16, 44 + row * rowStep + fontHeight + 3);
                }
                graphics.setColor(top + row == listIndex ? 0 : 4274466);
                // In a shop the selected row also gets the right-pointing marker.
                if (top + row == listIndex && index >= 0) {
                    graphics.drawLine(panelWidth - 19, rowY + 4, panelWidth - 19, rowY + 8);
                    graphics.drawLine(panelWidth - 18, rowY + 5, panelWidth - 18, rowY + 7);
                    graphics.drawLine(panelWidth - 17, rowY + 6, panelWidth - 17, rowY + 6);
                }
                if (index < 0) {
                    graphics.drawString(itemNames[listItems[top + row]], 14, rowY, 20);
                    graphics.drawString(Integer.toString(itemCounts[listItems[top + row]]), panelWidth - 32, rowY, 20);
                } else {
                    graphics.drawString(new StringBuffer().append(itemNames[listItems[top + row]]).append(" (").append(itemCounts[listItems[top + row]]).append(")").toString(), 14, rowY, 20);
                    // Sell prices are half the list price rounded down, the same amount a sale
                    // pays.
                    graphics.drawString(Integer.toString(index == 4 ? itemPrices[listItems[top + row]] >> 1 : itemPrices[listItems[top + row]]), panelWidth - 32, rowY, 24);
                }
            }
        } else {
            graphics.setColor(4274466);
            graphics.drawString("空", panelWidth >> 1, 50, 17);
        }
        if (listItems.length > rows) {
            drawScrollBar(graphics, panelWidth - 14, 45, 3, areaH - 30, top, listItems.length - top - rows, rows);
        }
    }

    /**
     * 执行关卡事件触发
     */
    private void runTriggers() {
        // Scans events in order and starts each one that is enabled (code 0 or more) and whose
        // conditions hold. runEvents returns false when the event paused or moved the player
        // elsewhere, which ends the scan; a completed event lets the scan continue to later
        // events.
        if (eventIndex >= 0) return;
        byte stage = currentStage;
        byte eventCount = stages[stage].eventCount;
        for (byte e = 0; e < eventCount; e++) {
            if (stages[stage].eventCodes[e] >= 0 && canTrigger(stage, e)) {
                eventIndex = e;
                eventStep = 0;
                // The looked-at tile and the won-fight id are consumed by the first event they
                // start.
                targetX = -1;
                targetY = -1;
                triggerId = -1;
                if (!runEvents(stage, false)) {
                    return;
                }
            }
        }
    }

    /**
     * 判断事件是否可触发
     */
    private boolean canTrigger(int stage, byte e) {
        // Every condition of the event must hold, and none can while the player is between tiles.
        if (lastX != playerX || lastY != playerY) return false;
        for (byte k = 0; k < stages[stage].eventConditions[e].length; k++) {
            byte arg = stages[stage].eventConditions[e][k];
            // Condition types: 1 just arrived, 2 inside a rectangle, 3 confirm on a given tile, 4
            // flag state, 5 after winning a given fight. Other types pass.
            switch (stages[stage].conditionType[arg]) {
                case 1:
                    if (!stepPending) return false;
                    break;
                case 2:
                    // Type 2 requires the player inside the inclusive rectangle x in [conditionArg1,
                    // conditionArg3], y in [conditionArg2, conditionArg4].
                    if (playerX > stages[stage].conditionArg3[arg] ||
                            playerX < stages[stage].conditionArg1[arg] ||
                            playerY > stages[stage].conditionArg4[arg] ||
                            playerY < stages[stage].conditionArg2[arg]) {
                        return false;
                    }
                    break;
                case 3:
                    // Type 3 needs the looked-at tile to equal (conditionArg1, conditionArg2).
                    if (targetX != stages[stage].conditionArg1[arg]) return false;
                    if (targetY != stages[stage].conditionArg2[arg]) return false;
                    break;
                case 4:
                    // Type 4 requires flag conditionArg1 to equal conditionArg2 > 0.
                    if (flags[stages[stage].conditionArg1[arg]] != stages[stage].conditionArg2[arg] > 0) return false;
                    break;
                case 5:
                    if (triggerId != stages[stage].conditionArg1[arg]) return false;
                    break;
            }
        }
        return true;
    }

    /**
     * 执行事件流程
     */
    private boolean runEvents(int stage, boolean advance) {
        // advance = true steps past the action that paused the event. Returns false when the event
        // stopped early (waiting, shop, chapter or stage change) and true when it ran to its end.
        if (advance) eventStep++;
        while (eventStep < stages[stage].eventActions[eventIndex].length) {
            byte action = stages[stage].eventActions[eventIndex][eventStep];
            subSelect = 0;
            switch (stages[stage].actionType[action]) {
                // Chapter end. After chapter 4 the game returns to the main menu; otherwise it
                // autosaves with slot chapterId + 101, fades out, shows the loading screen and
                // loads the next chapter.
                case 1:
                    if (chapterId == 4) {
                        openMainMenu();
                        return false;
                    }
                    stepCount = -5;
                    autoSaving = 1;
                    frameDelay(300);
                    // Slots of 100 and up store no stage record; loadGame turns slot 102, for
                    // example, into chapter 2.
                    saveGame((byte)(chapterId + 101));
                    autoSaving = 0;
                    fadeStep = 1;
                    while (fadeStep <= 4) {
                        frameDelay(DELAY_SHORT);
                        fadeStep++;
                    }
                    fadeStep = 0;
                    gameState = STATE_LOADING;
                    TileMap.tileRenderer = null;
                    fadeStep = 4;
                    while (fadeStep >= 0) {
                        frameDelay(DELAY_SHORT);
                        fadeStep--;
                    }
                    try {
                        loadStage((byte)(chapterId + 1));
                    } catch (IOException e) {
                        gameState = STATE_ERROR;
                    }
                    repaint();
                    return false;
                case 2:
                    // Sets flag actionSubtype to whether actionTextIndex is non-zero.
                    flags[stages[stage].actionSubtype[action]] = stages[stage].actionTextIndex[action] != 0;
                    break;
                case 3:
                    // Moves to stage actionSubtype at column actionTextIndex and row extraA,
                    // facing extraB, after a fade. A non-negative column centres the view on the
                    // player; otherwise stages 1 and 2 get fixed views.
                    fadeStep = 1;
                    while (fadeStep <= 4) {
                        frameDelay(DELAY_SHORT);
                        fadeStep++;
                    }
                    fadeStep = 0;
                    stepCount = -5;
                    byte oldStage = currentStage;
                    currentStage = stages[oldStage].actionSubtype[action];
                    playerX = stages[oldStage].actionTextIndex[action];
                    playerY = stages[oldStage].extraA[action];
                    lastX = playerX;
                    lastY = playerY;
                    playerDir = stages[oldStage].extraB[action];
                    stepPending = true;
                    // Loads only the new stage's frames.
                    prepareStage(currentStage);
                    if (playerX >= 0) {
                        stages[currentStage].scrollX = playerX;
                        stages[currentStage].scrollY = playerY;
                    } else if (currentStage == 1) {
                        stages[1].scrollX = 3;
                        stages[1].scrollY = 4;
                    } else if (currentStage == 2) {
                        stages[2].scrollY = 5;
                        stages[2].scrollX = 5;
                    }
                    // The event is finished before the new stage's arrival triggers run, so they
                    // can start events of their own.
                    eventIndex = -1;
                    if (oldStage != currentStage) {
                        runTriggers();
                    }
                    fadeStep = 0;
                    frameDelay(DELAY_LONG);
                    stepPending = false;
                    // True only when the stage did not change, letting the caller's scan continue.
                    return oldStage == currentStage;
                case 4:
                    byte targetXv = stages[stage].actionSubtype[action];
                    byte targetYv = stages[stage].actionTextIndex[action];
                    frameDelay(DELAY_LONG);
                    // Walks the player to column actionSubtype, then row actionTextIndex, one tile
                    // per two 200 ms frames, showing the stepping frame in between.
                    while (playerX != targetXv) {
                        playerDir = (byte)(playerX > targetXv ? 1 : 5);
                        // The difference divided by its absolute value is +1 or -1, one tile
                        // toward the target.
                        playerX = (byte)(playerX + (targetXv - playerX) / Math.abs(targetXv - playerX));
                        stages[stage].scrollX = playerX;
                        stages[stage].scrollY = playerY;
                        frameDelay(DELAY_LONG);
                        playerDir = (byte)(playerDir == 1 ? 0 : 4);
                        lastX = playerX;
                        frameDelay(DELAY_LONG);
                    }
                    while (playerY != targetYv) {
                        playerDir = (byte)(playerY > targetYv ? 3 : 7);
                        playerY = (byte)(playerY + (targetYv - playerY) / Math.abs(targetYv - playerY));
                        stages[stage].scrollX = playerX;
                        stages[stage].scrollY = playerY;
                        frameDelay(DELAY_LONG);
                        playerDir = (byte)(playerDir == 3 ? 2 : 6);
                        lastY = playerY;
                        frameDelay(DELAY_LONG);
                    }
                    break;
                case 5:
                    byte wantX = stages[stage].actionSubtype[action];
                    byte wantY = stages[stage].actionTextIndex[action];
                    // Camera target: the given tile, or the tile of object actionTextIndex when
                    // the column is -1, or the player when both are -1. The view then slides one
                    // tile per frame, columns first.
                    if (wantX == -1) {
                        if (wantY != -1) {
                            wantX = stages[stage].objTileX[wantY];
                            wantY = stages[stage].objTileY[wantY];
                        } else {
                            wantX = playerX;
                            wantY = playerY;
                        }
                    }
                    while (stages[stage].scrollX > wantX) {
                        stages[stage].scrollX--;
                        frameDelay(DELAY_LONG);
                    }
                    while (stages[stage].scrollX < wantX) {
                        stages[stage].scrollX++;
                        frameDelay(DELAY_LONG);
                    }
                    while (stages[stage].scrollY > wantY) {
                        stages[stage].scrollY--;
                        frameDelay(DELAY_LONG);
                    }
                    while (stages[stage].scrollY < wantY) {
                        stages[stage].scrollY++;
                        frameDelay(DELAY_LONG);
                    }
                    break;
                case 6:
                    // Dialogue-type waits hand control to handleMenuKey, which resumes with
                    // runEvents(stage, true).
                    subSelect = 0;
                    frameDelay(DELAY_LONG);
                    return false;
                case 7:
                    subSelect = 0;
                    frameDelay(DELAY_LONG);
                    return false;
                case 8:
                    subSelect = 0;
                    frameDelay(DELAY_LONG);
                    return false;
                case 9:
                    // Replaces a tile, an object sprite or an object state; the latter two also
                    // reset cachedFloorId.
                    stages[stage].tileGrid[stages[stage].actionSubtype[action]][stages[stage].actionTextIndex[action]] = stages[stage].extraA[action];
                    frameDelay(DELAY_LONG);
                    break;
                case 10:
                    stages[stage].objSprite[stages[stage].actionSubtype[action]] = stages[stage].actionTextIndex[action];
                    cachedFloorId = -1;
                    frameDelay(DELAY_LONG);
                    break;
                case 11:
                    stages[stage].objActive[stages[stage].actionSubtype[action]] = stages[stage].actionTextIndex[action];
                    cachedFloorId = -1;
                    frameDelay(DELAY_LONG);
                    break;
                case 12:
                    // Gives one item, stopping at 99.
                    if (stages[stage].actionSubtype[action] < 40 &&
                            itemCounts[stages[stage].actionSubtype[action]] < 99) {
                        itemCounts[stages[stage].actionSubtype[action]]++;
                    }
                    break;
                case 13:
                    // Scripted fight against enemy index actionSubtype with sprite type
                    // actionTextIndex.
                    startBattle(stages[stage].actionSubtype[action], stages[stage].actionTextIndex[action]);
                    break;
                case 14:
                    // Opens shop category actionSubtype and pauses the event until the shop
                    // closes.
                    menuState = MENU_SHOP;
                    optionCursor = stages[stage].actionSubtype[action];
                    listIndex = 0;
                    return false;
                case 15:
                    // Stops the event here and leaves it current.
                    return false;
                case 17:
                    // Value 99 raises member 1 to member 0's level and sets its experience to that
                    // level's threshold; otherwise actionTextIndex is added to stat slot
                    // actionSubtype.
                    if (stages[stage].actionSubtype[action] == 99) {
                        while (stats[10] < stats[0]) {
                            levelUp((byte)1);
                        }
                        stats[31] = levelExp[stats[10]];
                    } else {
                        int statIndex = stages[stage].actionSubtype[action];
                        stats[statIndex] += stages[stage].actionTextIndex[action];
                    }
                    break;
                case 18:
                    playerDir = stages[stage].actionSubtype[action];
                    break;
                case 19:
                    // Sets the task text to string actionSubtype of the stage text.
                    taskName = stages[stage].text.substring(
                            stages[stage].stringStart[stages[stage].actionSubtype[action]],
                            stages[stage].stringEnd[stages[stage].actionSubtype[action]] + 1);
                    break;
                case 20:
                    skillUnlocked[stages[stage].actionSubtype[action]] = 1;
                    break;
                case 21:
                    partySize = stages[stage].actionSubtype[action];
                    break;
            }
            eventStep++;
        }
        // Events with code 0 run once: they are disabled with -1 at their end, while other codes
        // stay enabled.
        if (stages[stage].eventCodes[eventIndex] == 0) {
            stages[stage].eventCodes[eventIndex] = -1;
        }
        eventIndex = -1;
        return true;
    }

    /**
     * 保存游戏进度
     */
    private void saveGame(byte slot) {
        // Deletes the store first so the new records are numbered 1, 2 and 3, as loadGame reads
        // them.
        try {
            RecordStore.deleteRecordStore("ShengYuRMS");
        } catch (RecordStoreException e) {}
        try {
            RecordStore rs = RecordStore.openRecordStore("ShengYuRMS", true);
            // Record 1: slot, stage, position, party size, task-name length, money, stats 0-19,
            // both experience totals, item counts 1-31 at 52-82, equipment at 83-88, skills at
            // 89-102, flags at 103-166 and facing at 167.
            byte[] head = new byte[168];
            head[0] = slot;
            head[1] = currentStage;
            head[2] = playerX;
            head[3] = playerY;
            head[4] = partySize;
            head[5] = (byte)taskName.getBytes().length;
            // Numbers are split into value / 100 and value % 100: money of 1234 is stored as 12
            // and 34.
            head[6] = (byte)(money / 100);
            head[7] = (byte)(money % 100);
            for (int i = 0; i < 20; i++) {
                head[8 + i * 2] = (byte)(stats[i] / 100);
                head[8 + i * 2 + 1] = (byte)(stats[i] % 100);
            }
            head[48] = (byte)(stats[30] / 100);
            head[49] = (byte)(stats[30] % 100);
            head[50] = (byte)(stats[31] / 100);
            head[51] = (byte)(stats[31] % 100);
            for (int i = 1; i < 32; i++) head[51 + i] = itemCounts[i];
            for (int i = 0; i < 6; i++) head[83 + i] = equipped[i];
            for (int i = 0; i < 14; i++) head[89 + i] = skillUnlocked[i];
            for (int i = 0; i < 64; i++) head[103 + i] = (byte)(flags[i] ? 1 : 0);
            head[167] = playerDir;
            rs.addRecord(head, 0, head.length);

            ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(bytesOut);
            // Record 2 holds the task name in modified UTF-8.
            dataOut.writeUTF(taskName);
            byte[] names = bytesOut.toByteArray();
            rs.addRecord(names, 0, names.length);

            // Manual saves (slot below 100) add record 3: every stage's tile grid, object sprites,
            // object states and event codes, then bonusUnlocked.
            if (slot < 100) {
                // The stream still holds record 2, so it is emptied before reuse.
                bytesOut.reset();
                for (int i = 0; i < stageCount; i++) {
                    for (byte row = 0; row < stages[i].width; row++) {
                        for (byte col = 0; col < stages[i].height; col++) {
                            dataOut.writeByte(stages[i].tileGrid[row][col]);
                        }
                    }
                    dataOut.write(stages[i].objSprite);
                    dataOut.write(stages[i].objActive);
                    dataOut.write(stages[i].eventCodes);
                }
                dataOut.writeBoolean(bonusUnlocked);
                byte[] stageData = bytesOut.toByteArray();
                rs.addRecord(stageData, 0, stageData.length);
            }
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
        } catch (IOException e) {}
    }

    /**
     * 读取游戏进度
     */
    private void loadGame() {
        // Loads the chapter given by the slot modulo 100 first, which rebuilds the stages, then
        // overwrites them with saved state. A manual save restores position, all flags and the
        // stage record; an autosave (slot chapter + 101) starts the next chapter at its start with
        // flags 0-8.
        if (hasRecordStore("ShengYuRMS")) {
            RecordStore rs = null;
            try {
                rs = RecordStore.openRecordStore("ShengYuRMS", false);
                byte[] record = rs.getRecord(1);
                loadStage((byte)(record[0] % 100));
                if (record[0] < 100) {
                    currentStage = record[1];
                    playerX = record[2];
                    playerY = record[3];
                    for (int i = 0; i < 64; i++) flags[i] = record[103 + i] == 1;
                } else {
                    for (int i = 0; i < 9; i++) flags[i] = record[103 + i] == 1;
                }
                partySize = record[4];
                // The hundreds bytes of money and experience are read unsigned, so values up to
                // 255 * 100 + 99 come back; stat bytes are read signed.
                money = (short)((record[6] & 0xFF) * 100 + record[7]);
                for (int i = 0; i < 20; i++) {
                    stats[i] = (short)(record[8 + i * 2] * 100 + record[8 + i * 2 + 1]);
                }
                stats[30] = (short)((record[48] & 0xFF) * 100 + record[49]);
                stats[31] = (short)((record[50] & 0xFF) * 100 + record[51]);
                playerDir = record[167];
                for (int i = 1; i < 32; i++) itemCounts[i] = record[51 + i];
                for (int i = 0; i < 6; i++) equipped[i] = record[83 + i];
                for (int i = 0; i < 14; i++) skillUnlocked[i] = record[89 + i];
                byte[] record1 = rs.getRecord(2);
                taskName = new DataInputStream(new ByteArrayInputStream(record1)).readUTF();
                if (record[0] < 100) {
                    byte[] record2 = rs.getRecord(3);
                    ByteArrayInputStream bytesIn = new ByteArrayInputStream(record2);
                    DataInputStream dataIn = new DataInputStream(bytesIn);
                    for (int i = 0; i < stageCount; i++) {
                        for (byte row = 0; row < stages[i].width; row++) {
                            for (byte col = 0; col < stages[i].height; col++) {
                                stages[i].tileGrid[row][col] = dataIn.readByte();
                            }
                        }
                        dataIn.read(stages[i].objSprite);
                        dataIn.read(stages[i].objActive);
                        dataIn.read(stages[i].eventCodes);
                    }
                    bonusUnlocked = dataIn.readBoolean();
                }
                lastX = playerX;
                lastY = playerY;
                stages[currentStage].scrollX = playerX;
                stages[currentStage].scrollY = playerY;
                prepareStage(currentStage);
            } catch (IOException e) {
                // A read failure shows the error screen; record store failures keep whatever was
                // already loaded.
                gameState = STATE_ERROR;
                repaint();
                if (keyReleasedFlag) pendingKey = -1000;
            } catch (RecordStoreException e) {
            } finally {
                try {
                    if (rs != null) rs.closeRecordStore();
                } catch (RecordStoreException e) {}
            }
        }
        // Here a missing sound store means music on.
        try {
            RecordStore rs = RecordStore.openRecordStore("sound", false);
            soundOn = rs.getRecord(1)[0] == 1;
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            soundOn = true;
        }
    }

    /**
     * 绘制带描边和居中的文字
     */
    static void drawText(String text, int x, int y, int fillColor, int strokeColor, int anchor, Graphics graphics) {
        // x of -1 centres the text on the 240-pixel screen. A non-negative stroke colour draws
        // four one-pixel offset copies as an outline before the fill.
        if (x == -1) {
            x = (240 - font.stringWidth(text)) / 2;
        }
        graphics.setFont(font);
        graphics.setClip(0, 0, 240, 320);
        if (strokeColor >= 0) {
            graphics.setColor(strokeColor);
            graphics.drawString(text, x + 1, y, anchor);
            graphics.drawString(text, x - 1, y, anchor);
            graphics.drawString(text, x, y + 1, anchor);
            graphics.drawString(text, x, y - 1, anchor);
        }
        graphics.setColor(fillColor);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * MIDP主绘制方法，根据gameState绘制不同界面
     */
    protected void paint(Graphics graphics) {
        // When PaymentScreen.paint reports that it drew, nothing else is painted.
        if (PaymentScreen.paint(graphics)) return;
        graphics.setFont(font);
        switch (gameState) {
            case STATE_MAP:
                // 游戏中
                playSound(0);
                // At resumeHint 2 only the resume prompt is drawn; at 1 the game is drawn first
                // with the prompt over it.
                if (resumeHint == 2) {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 320 - fontHeight * 3 >> 1, 240, fontHeight * 3);
                    graphics.setColor(0);
                    graphics.drawString("按任意键继续游戏", 240 - font.stringWidth("按任意键继续游戏") >> 1, 320 - fontHeight >> 1, 20);
                } else {
                    paintGame(graphics);
                    if (resumeHint == 1) {
                        graphics.setClip(0, 0, 240, 320);
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 320 - fontHeight * 3 >> 1, 240, fontHeight * 3);
                        graphics.setColor(0);
                        graphics.drawString("按任意键继续游戏", 240 - font.stringWidth("按任意键继续游戏") >> 1, 320 - fontHeight >> 1, 20);
                        resumeHint = 2;
                    }
                }
                break;
            case STATE_BATTLE:
                // 战斗中
                playSound(0);
                if (resumeHint == 2) {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 320 - fontHeight * 3 >> 1, 240, fontHeight * 3);
                    graphics.setColor(0);
                    graphics.drawString("按任意键继续游戏", 240 - font.stringWidth("按任意键继续游戏") >> 1, 320 - fontHeight >> 1, 20);
                } else {
                    // redrawNeeded false means only the HUD changed, so the previous frame stays
                    // underneath.
                    if (redrawNeeded) {
                        paintBattle(graphics);
                    } else {
                        drawHud(graphics, partyIndex, menuCursor);
                    }
                    if (defeated) {
                        drawMessageBox(graphics, "你被打败了！");
                    }
                    if (resumeHint == 1) {
                        graphics.setClip(0, 0, 240, 320);
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 320 - fontHeight * 3 >> 1, 240, fontHeight * 3);
                        graphics.setColor(0);
                        graphics.drawString("按任意键继续游戏", 240 - font.stringWidth("按任意键继续游戏") >> 1, 320 - fontHeight >> 1, 20);
                        resumeHint = 2;
                    }
                }
                break;
            case STATE_MAIN_MENU:
                // 主菜单
                graphics.drawImage(backgroundImage, 0, 0, 20);
                graphics.drawImage(menuPointerImage, 154, 202 + 15 * mainMenuIndex, 17);
                graphics.drawImage(menuWorldImage, 95, 200, 20);
                // playSound returns at once while the music already plays, so calling it on every
                // paint only restarts it after a stop.
                playSound(0);
                break;
            case STATE_SPLASH:
                // 开场画面
                if (splashFrame <= 13) {
                    // The first 14 splash frames show backgroundImage centred on white.
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.drawImage(backgroundImage, 120, 160, 3);
                } else if (splashFrame > 13 && splashFrame < 28) {
                }
                break;
            case STATE_HELP:
                // 游戏说明
                drawPagedList(storyLines, 120, 2, 14, graphics);
                playSound(0);
                break;
            case STATE_LOADING:
                // 加载关卡
                drawLoading(graphics);
                playSound(0);
                break;
            case STATE_ERROR:
                // 错误页面
                paintError(graphics);
                break;
            case STATE_SOUND:
                // 设置界面
                playSound(0);
                drawSoundMenu(graphics);
                break;
            case STATE_ABOUT:
                // 关于信息
                drawPagedList(creditLines, 120, 2, 14, graphics);
                playSound(0);
                break;
        }
        // The fade stripes go over any screen.
        if (fadeStep > 0) {
            drawFadeLines(graphics);
        }
    }

    /**
     * 绘制音乐开关界面
     */
    private void drawSoundMenu(Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, 240, 320);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(16777215);
        graphics.drawString(new StringBuffer().append("音乐:    ").append(soundOn ? "开" : "关").toString(),
                120, 150, 17);
        drawSoftKeys("更改", "返回", graphics);
    }

    /**
     * 重复按键处理
     */
    protected void keyRepeated(int key) {
        // Held keys repeat by overwriting the pending key for the loop thread.
        pendingKey = key;
        keyReleasedFlag = false;
    }

    /**
     * 按键按下
     */
    protected void keyPressed(int key) {
        // While the resume prompt waits, a key only dismisses it and forces a full redraw.
        if (resumeHint == 2 && key != 0) {
            resumeHint = 0;
            redrawNeeded = true;
            repaint();
            return;
        }
        pendingKey = key;
        keyReleasedFlag = false;
    }

    /**
     * 按键释放
     */
    protected void keyReleased(int key) {
        // The loop clears pendingKey after its next handling.
        keyReleasedFlag = true;
    }

    /**
     * 主按键处理逻辑
     */
    private boolean handleKey(int key) {
        // The idle key does nothing and returns false unless arrival triggers are pending; the
        // loop then waits.
        if (key == -1000 && !stepPending) return false;
        redrawNeeded = true;
        int action = 0;
        // Soft keys and the idle value stay raw codes; other key codes become MIDP game actions.
        if (key == -1000 || key == -6 || key == -7) {
            action = key;
        } else {
            try {
                action = getGameAction(key);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Only a direction on the plain map stays pending while held, giving continuous walking;
        // every other key acts once.
        if (gameState != STATE_MAP || menuState != MENU_MAP ||
                (action != 2 && action != 5 && action != 1 && action != 6)) {
            keyReleasedFlag = true;
        }
        switch (gameState) {
            case STATE_MAP:
                // On the map the loading background and progress are released, so the next
                // loadStage starts from zero.
                backgroundImage = null;
                loadProgress = 0;
                loadStep = 0;
                handleMenuKey(action);
                break;
            case STATE_BATTLE:
                handleBattleKey(action);
                break;
            case STATE_MAIN_MENU:
                switch (action) {
                    case -6: // 确认
                    case 8:
                        switch (mainMenuIndex) {
                            case 0: // 新游戏
                                // New game needs SmsSender.isActivated(); otherwise PaymentScreen
                                // opens and the key is dropped.
                                if (!SmsSender.isActivated()) {
                                    PaymentScreen.open(0);
                                    pendingKey = -1000;
                                } else {
                                    playSound(0);
                                    startNewGame();
                                }
                                break;
                            case 1: // 读取存档
                                loadGame();
                                playSound(0);
                                break;
                            case 2: // 设置
                                gameState = STATE_SOUND;
                                break;
                            case 3: // 游戏说明
                                gameState = STATE_HELP;
                                break;
                            case 4: // 关于信息
                                gameState = STATE_ABOUT;
                                break;
                            case 5: // 退出游戏
                                exitRequested = true;
                                break;
                        }
                        break;
                    case 1: // 上移
                        mainMenuIndex--;
                        // The load row is skipped when no save store exists; rows wrap between 0
                        // and 5.
                        if (mainMenuIndex == 1 && !hasRecordStore("ShengYuRMS")) {
                            mainMenuIndex--;
                        }
                        if (mainMenuIndex == -1) {
                            mainMenuIndex = 5;
                        }
                        break;
                    case 6: // 下移
                        mainMenuIndex++;
                        if (mainMenuIndex == 1 && !hasRecordStore("ShengYuRMS")) {
                            mainMenuIndex++;
                        }
                        if (mainMenuIndex == 6) {
                            mainMenuIndex = 0;
                        }
                        break;
                }
                break;
            case STATE_SPLASH:
                openMainMenu();
                break;
            case STATE_HELP:
            case STATE_ABOUT:
                switch (action) {
                    case -7: // 返回
                        pageIndex = 0;
                        gameState = STATE_MAIN_MENU;
                        break;
                    case 1:
                        if (pageIndex > 0) {
                            pageIndex--;
                        }
                        break;
                    case 6:
                        if (pageIndex < pageCount - 1) {
                            pageIndex++;
                        }
                        break;
                }
                break;
            case STATE_ERROR:
                if (action == -7) {
                    openMainMenu();
                }
                break;
            case STATE_SOUND:
                switch (action) {
                    case -7:
                        gameState = STATE_MAIN_MENU;
                        break;
                    case -6:
                    case 8:
                        soundOn = !soundOn;
                        if (soundOn) playSound(0);
                        else stopSounds();
                        saveSoundSetting();
                        break;
                }
                break;
        }
        // Each handled key is painted and paced at 200 ms before the pending key is cleared on
        // release.
        frameDelay(DELAY_LONG);
        if (keyReleasedFlag) {
            pendingKey = -1000;
        }
        // Returning false in the system menu makes run take its 75 ms path, so the pointer keeps
        // blinking.
        if (gameState == STATE_MAP && menuState == MENU_SYSTEM) return false;
        return true;
    }

    /**
     * 打开主菜单，加载背景
     */
    private void openMainMenu() {
        // Reloads the title background, since the splash and the map use backgroundImage for other
        // pictures.
        backgroundImage = loadImage("/m.png");
        gameState = STATE_MAIN_MENU;
        mainMenuIndex = 0;
        playSound(0);
    }

    /**
     * 开始新游戏
     */
    private void startNewGame() {
        // bonusUnlocked belongs to one playthrough and is cleared with the other new-game state.
        bonusUnlocked = false;
        resetGame();
        try {
            loadStage((byte)0);
        } catch (IOException e) {
            gameState = STATE_ERROR;
            repaint();
        }
    }

    /**
     * 后台线程控制主循环和资源加载
     */
    public void run() {
        try {
            // Loading-screen refresher: repaints every 100 ms until drawLoading moves gameState
            // on.
            if (threadStarted) {
                // 加载关卡期间刷新加载界面
                while (gameState == STATE_LOADING) {
                    repaint();
                    animToggle = !animToggle;
                    Thread.sleep(100);
                }
            } else {
                threadStarted = true;
                // Splash: 28 frames of 150 ms with new pictures at frames 5 and 14, then a key
                // code is injected so handleKey opens the main menu.
                loadManSprite();
                while (splashFrame < 28) {
                    splashFrame++;
                    if (splashFrame == 5) {
                        backgroundImage = loadImage("/l00.png");
                    } else if (splashFrame == 14) {
                        backgroundImage = loadImage("/l1.png");
                    }
                    repaint();
                    Thread.sleep(150);
                    if (splashFrame == 28) {
                        pendingKey = 53;
                    }
                }
                while (!exitRequested) {
                    // While the payment screen is active only repaints happen.
                    if (PaymentScreen.active) {
                        frameDelay(55);
                    } else {
                        // After an idle pass, the battle command menu and the system menu repaint
                        // every 75 ms, battle then drawing only the HUD, so cursors blink; other
                        // screens sleep 100 ms.
                        if (!handleKey(pendingKey)) {
                            if ((gameState == STATE_BATTLE && battleState == 0) ||
                                    (gameState == STATE_MAP && menuState == MENU_SYSTEM)) {
                                frameDelay(75);
                                redrawNeeded = false;
                            } else {
                                Thread.sleep(100);
                            }
                        }
                    }
                }
                RPGMIDlet.instance.destroyApp(true);
            }
        } catch (InterruptedException e) {}
    }

    /**
     * 控制帧率并刷新画面
     */
    private void frameDelay(int delay) {
        // Repaints and waits for the paint to finish, then sleeps the rest of delay: a 30 ms paint
        // with delay 200 sleeps 170 ms. Logic that calls it is paced by the display.
        long startTime = System.currentTimeMillis();
        repaint();
        serviceRepaints();
        long elapsed = System.currentTimeMillis() - startTime;
        if (elapsed < delay) {
            try {
                Thread.sleep(delay - elapsed);
            } catch (InterruptedException e) {}
        }
    }

    /**
     * 随机整数生成
     */
    private static int randomInt(int bound) {
        // Clearing the sign bit with >>> 1 gives 0 to bound - 1; bound must be positive.
        return (random.nextInt() >>> 1) % bound;
    }

    /**
     * 判断记录存储是否存在
     */
    private static boolean hasRecordStore(String name) {
        // listRecordStores returns null when the MIDlet owns no stores.
        String[] names = RecordStore.listRecordStores();
        if (names != null) {
            for (byte i = 0; i < names.length; i++) {
                if (names[i].equals(name)) return true;
            }
        }
        return false;
    }

    /**
     * 加载图片资源
     */
    public Image loadImage(String path) {
        // Returns null when the resource cannot be read.
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * 将文本按最大宽度和分隔符自动换行
     */
    public static String[] wrapText(String text, int maxWidth, Font font, char separator) {
        // Splits at separator characters, which are dropped (a leading or repeated one gives an
        // empty line), and before the character that would push a line past maxWidth. A line
        // always keeps its first character, so a too-wide character still advances. AB, a
        // separator and C give the lines AB and C.
        Vector vector = new Vector();
        int start = 0, len, i;
        boolean broke;
        int length = text.length();
        while (start < length) {
            if (text.charAt(start) == separator) {
                vector.addElement("");
                start++;
                continue;
            }
            broke = false;
            for (len = 1; start + len < length; len++) {
                if (text.charAt(start + len) == separator) {
                    vector.addElement(text.substring(start, start + len));
                    start += len + 1;
                    broke = true;
                    break;
                }
                if (font.charsWidth(text.toCharArray(), start, len + 1) > maxWidth) {
                    vector.addElement(text.substring(start, start + len));
                    start += len;
                    broke = true;
                    break;
                }
            }
            if (!broke) {
                vector.addElement(text.substring(start));
                break;
            }
        }
        int size = vector.size();
        String[] lines = new String[size];
        for (i = 0; i < size; i++) {
            lines[i] = (String)vector.elementAt(i);
        }
        return lines;
    }

    /**
     * 当应用暂停时，停止音效
     */
    protected void hideNotify() {
        // Stops music, remembers the pause and marks the key released, so a key held while hidden
        // stops repeating.
        stopSounds();
        pausedByHide = true;
        keyReleasedFlag = true;
    }

    /**
     * 当应用恢复时，重启音效并重绘
     */
    protected void showNotify() {
        // The players are rebuilt on every show, the old ones closed; hideNotify only stops them.
        loadMusic("/sound.mid");
        // After a real hide, music restarts when enabled and the map and battle screens show the
        // resume prompt.
        if (pausedByHide) {
            if (soundOn) playSound(0);
            redrawNeeded = true;
            if (gameState == STATE_MAP || gameState == STATE_BATTLE) {
                resumeHint = 1;
            }
            repaint();
            pausedByHide = false;
        }
    }

    /**
     * 绘制分页列表
     */
    public void drawPagedList(String[] items, int x, int y, int perPage, Graphics graphics) {
        // pageCount rounds up: 28 lines at 14 per page make 2 pages, 6 lines make 1. The last page
        // shows only the remainder.
        pageCount = items.length % perPage == 0 ? items.length / perPage : items.length / perPage + 1;
        int count;
        if ((pageIndex + 1) * perPage >= items.length) {
            count = items.length - perPage * pageIndex;
        } else {
            count = perPage;
        }
        graphics.setColor(0);
        graphics.setClip(0, 0, 240, 320);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setFont(font);
        for (int i = 0; i < count; i++) {
            graphics.setColor(16777215);
            graphics.drawString(items[i + pageIndex * perPage], x, y + i * (fontHeight + 1), 17);
        }
        drawSoftKeys(new StringBuffer().append(pageIndex + 1).append("/").append(pageCount).toString(), "返回", graphics);
    }

    /**
     * 绘制软键提示
     */
    static void drawSoftKeys(String left, String right, Graphics graphics) {
        // Black text with a white outline in the bottom corners; null skips a side.
        if (left != null) {
            drawText(left, 3, 320 - fontHeight, 0, 16777215, 20, graphics);
        }
        if (right != null) {
            drawText(right, 240 - font.stringWidth(right) - 2, 320 - fontHeight, 0, 16777215, 20, graphics);
        }
    }

    /**
     * 加载音乐资源
     */
    private static void loadMusic(String path) {
        try {
            // Reads each player's bytes from the front of the resource, wraps them in a stream and
            // builds a looping player (loop count -1) with the mime type from musicSizes, closing
            // any previous player first.
            InputStream resourceAsStream = "a".getClass().getResourceAsStream(path);
            for (int i = 0; i < players.length; i++) {
                int size = musicSizes[i << 1];
                musicData[i] = new byte[size];
                resourceAsStream.read(musicData[i], 0, size);
                if (musicData[i] != null) {
                    musicStreams[i] = new ByteArrayInputStream(musicData[i]);
                    musicTypes[i] = (byte)musicSizes[i * 2 + 1];
                    if (players[i] != null) players[i].close();
                    players[i] = Manager.createPlayer(musicStreams[i], mimeTypes[musicTypes[i]]);
                    players[i].setLoopCount(-1);
                    players[i].realize();
                }
            }
            resourceAsStream.close();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 播放指定索引音效
     */
    public static void playSound(int index) {
        // Does nothing when music is off, the index is out of range or that player has already
        // started. Otherwise every player is stopped and this one is moved through the MMAPI
        // states 100 unrealized, 200 realized and 300 prefetched to 400 started.
        if (!soundOn || index < 0 || index >= players.length) return;
        if (isPlaying(index)) return;
        stopSounds();
        try {
            if (players[index] != null) {
                if (players[index].getState() == 100) players[index].realize();
                if (players[index].getState() == 200) players[index].prefetch();
                if (players[index].getState() == 300) players[index].start();
            }
        } catch (Exception e) {
            soundError = true;
            e.printStackTrace();
        }
    }

    /**
     * 停止所有音乐
     */
    private static void stopSounds() {
        // Stops players in the started state (400); errors are ignored.
        try {
            for (int i = 0; i < players.length; i++) {
                if (players[i] != null && players[i].getState() == 400) {
                    players[i].stop();
                }
            }
        } catch (Exception e) {}
    }

    /**
     * 检查音乐是否在播放
     */
    private static boolean isPlaying(int index) {
        if (players[index] != null && players[index].getState() == 400) return true;
        return false;
    }

    /**
     * 初始化雨滴动画数据
     */
    private static void initRain() {
        // For each of 8 colours and 20 rows, both insets are a random 0-49 plus 20 per colour plus
        // (row - 10)², so lines are widest in the middle row and later colours sit further in.
        int idx = 0, c, r, inc, dst;
        for (c = 0; c < 8; c++) {
            for (r = 0; r < 20; r++) {
                dst = (inc = r - 10) < 0 ? -inc : inc;
                int curve = dst * dst;
                rainPoints[idx++] = Math.abs(random.nextInt() % 50) + c * 20 + curve;
                rainPoints[idx++] = Math.abs(random.nextInt() % 50) + c * 20 + curve;
            }
        }
    }

    /**
     * 绘制雨滴层
     */
    private static void drawRain(int colors, int shift, Graphics graphics) {
        // Draws the first colors bands; shift widens every line by 10 pixels per step on each
        // side, and rows whose insets cross are skipped.
        int idx = 0, c, row, left, right;
        for (c = 0; c < colors; c++) {
            graphics.setColor(rainColors[c]);
            for (row = 0; row < 20; row++) {
                left = rainPoints[idx++] - shift * 10;
                right = 240 - rainPoints[idx++] + shift * 10;
                if (left < right) {
                    graphics.drawLine(left, 152 + row, right, 152 + row);
                }
            }
        }
    }

    /**
     * 开场动画逐帧绘制
     */
    private void paintIntro(Graphics graphics) {
        // Draws style introFrame - 10 and, after the first pass, cycles introFrame through 11-24,
        // resetting introTimer at the wrap.
        drawPortrait(introFrame - 10, graphics);
        if (introFrame >= 24) {
            introTimer = 0;
            introFrame = 10;
        }
        introFrame++;
    }

    /**
     * 按帧裁剪绘制背景图片
     */
    public void drawPortrait(int style, Graphics graphics) {
        // Clears to a flat colour, then shows one clipped window of backgroundImage per style
        // around (69, 138); styles 8-10 share the last window and any other style shows only the
        // flat colour.
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(15395305);
        graphics.fillRect(0, 0, 240, 320);
        int baseX = 69, baseY = 138;
        switch (style) {
            case 1:
                graphics.setClip(baseX - 79, baseY - 29, 67, 69);
                graphics.drawImage(backgroundImage, baseX - 79, baseY - 29, 20);
                break;
            case 2:
                graphics.setClip(baseX - 37, baseY - 29, 67, 69);
                graphics.drawImage(backgroundImage, baseX - 37, baseY - 29, 20);
                break;
            case 3:
                graphics.setClip(baseX - 28, baseY - 30, 67, 69);
                graphics.drawImage(backgroundImage, baseX - 28 - 67, baseY - 30, 20);
                break;
            case 4:
                graphics.setClip(baseX - 28, baseY - 30, 67, 69);
                graphics.drawImage(backgroundImage, baseX - 28 - 135, baseY - 30, 20);
                break;
            case 5:
                graphics.setClip(baseX - 16, baseY - 20, 48, 47);
                graphics.drawImage(backgroundImage, baseX - 16, baseY - 20 - 70, 20);
                break;
            case 6:
                graphics.setClip(baseX - 6, baseY - 8, 108, 53);
                graphics.drawImage(backgroundImage, baseX - 6 - 48, baseY - 8 - 70, 20);
                break;
            case 7:
                graphics.setClip(baseX - 2, baseY - 2, 104, 46);
                graphics.drawImage(backgroundImage, baseX - 2, baseY - 2 - 122, 20);
                break;
            case 8:
            case 9:
            case 10:
                graphics.setClip(baseX, baseY, 102, 44);
                graphics.drawImage(backgroundImage, baseX - 104, baseY - 122, 20);
                break;
        }
    }

    /**
     * 开启屏幕震动
     */
    public void startShake(int frames) {
        // paintBattle counts the frames down and flips shakeX.
        shakeFrames = frames;
        shakeX = 1;
    }

    /**
     * 保存音乐开关设置
     */
    public void saveSoundSetting() {
        // Deletes and recreates the store so the single byte, 1 for on, is record 1, as the
        // constructor and loadGame read it.
        try {
            RecordStore.deleteRecordStore("sound");
        } catch (RecordStoreException e) {}
        try {
            RecordStore rs = RecordStore.openRecordStore("sound", true);
            byte[] data = new byte[1];
            data[0] = (byte)(soundOn ? 1 : 0);
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        } catch (RecordStoreException e) {}
    }
}
