/*
 * Runs the canvas side of a hockey game on MIDP: it owns an off-screen back buffer, fixed-point
 * trigonometry, key state, resource and record-store reading, sound players, the menu and cup
 * screens, and the per-frame drawing of the rink and its entities. Every drawing helper writes
 * into buffer, the Graphics of backBuffer, and flush asks the platform to copy that image to the
 * display through paint. waitFrame paces frames and clears drawEnabled when the loop runs late, so
 * the helpers that test it draw nothing for that frame. Per-entity state lives in parallel arrays
 * of 26 slots sharing one index, and cup state lives in groups, pairings, qualified, matchScores
 * and bracket. setScreenSize must run before initCanvas, because only setScreenSize creates
 * buffer, which setFont and the splash screen use.
 */
package Hockey;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

final class HockeyCanvas extends Canvas {

	// Animation poses; each holds sprite frame indices and the number of frames in use
	CountedIntArray specialPose;
	CountedIntArray faceLeftPose;
	CountedIntArray faceRightPose;
	CountedIntArray guardLeftPose;
	CountedIntArray guardRightPose;
	CountedIntArray standUpPose;
	CountedIntArray standLeftPose;
	CountedIntArray standRightPose;
	CountedIntArray standDownPose;
	CountedIntArray moveUpPose;
	CountedIntArray moveLeftPose;
	CountedIntArray moveRightPose;
	CountedIntArray moveDownPose;
	CountedIntArray knockLeftPose;
	CountedIntArray knockRightPose;
	CountedIntArray runUpPose;
	CountedIntArray runLeftPose;
	CountedIntArray runRightPose;
	CountedIntArray runDownPose;
	CountedIntArray crouchLeftPose;
	CountedIntArray crouchRightPose;
	boolean isRunning;
	int colorRed;
	/**
	 * Horizontal inset of the menu arrows for the current frame, 0..5, refreshed from pulse by
	 * drawSelectionArrows.
	 */
	private int arrowPulse;
	/**
	 * Graphics anchor masks; they stay 0 until setScreenSize gives them the MIDP values, e.g.
	 * anchorTopLeft = TOP|LEFT = 20 and anchorCenter = HCENTER|VCENTER = 3.
	 */
	int anchorBottomCenter;
	int anchorCenter;
	int anchorTopCenter;
	int anchorBottomLeft;
	int anchorTopLeft;
	int anchorBottomRight;
	int anchorTopRight;
	int rinkZ;
	int stateSpecial;
	int actBrake;
	/**
	 * Image slots by fixed index; imageWidth and imageHeight return 0 for an empty slot, and
	 * drawFrame treats a slot as a whole sprite sheet.
	 */
	Image[] images;
	/**
	 * For each sheet number, the index of its first frame in the shared frame tables below, set by
	 * loadFrames.
	 */
	int[] sheetFirstFrame;
	/**
	 * Frame tables filled by loadFrames: the source rectangle of each frame inside its sheet, 256
	 * entries shared by all sheets.
	 */
	int[] frameHeights;
	int[] frameWidths;
	int[] frameSrcX;
	int[] frameSrcY;
	/**
	 * Buffered reader state for readByte: chunks of readBufferSize bytes, bytesRead counting bytes
	 * taken from the stream so far, and bufferBase chosen so that readIndex - bufferBase +
	 * readBufferSize - 1 is the buffer position of the current byte.
	 */
	int readBufferSize;
	int bufferBase;
	int bytesRead;
	Class resourceClass;
	int colorGreen;
	int fillColor;
	int borderColor;
	/**
	 * Milliseconds the frame loop is ahead (positive) or behind (negative) its target pace; see
	 * waitFrame.
	 */
	long frameDebt;
	/**
	 * Top-left of the back buffer on the canvas, centring a buffer smaller than the display.
	 */
	int screenOffsetX;
	int screenOffsetY;
	/**
	 * Cosine and sine of whole degrees 0..360, scaled so that 1.0 is 128, built by initTrigTables.
	 */
	int[] cosTable;
	int progress;
	int currentSound;
	int firstStatSum;
	int languageIndex;
	int secondStatSum;
	int thirdStatSum;
	int humanTeam;
	int teamRating;
	int[] teamRatings;
	int textHeight;
	/**
	 * Sound slots: players, streams, volume controls and priorities share the slot index, and
	 * playSound treats a currentSound of 0 as no sound playing.
	 */
	Player[] players;
	int[] soundPriorities;
	InputStream[] soundStreams;
	byte[] readBuffer;
	int colorBlue;
	int actRush;
	int creaseRadius;
	int pauseTimer;
	/**
	 * Set by readLine once readByte returns -1 or 0; loadTextLines loops until it is set.
	 */
	boolean endOfFile;
	boolean trackShotTime;
	int rinkHalfWidth;
	/**
	 * clearScreen makes the next paint blank the whole canvas first; needsFlush tells paint that a
	 * new back-buffer frame is waiting.
	 */
	boolean clearScreen;
	int animTick;
	String messageText;
	int messageTime;
	boolean needsFlush;
	boolean gameOver;
	int roleGoalie;
	int lastScorer;
	int statusIcon;
	/**
	 * Cup groups indexed [place][group]: drawGroupTable reads groups[standings[rank]-1][group-1],
	 * and a 0 entry is an empty slot of the draw.
	 */
	int[][] groups;
	int periodTime;
	int displayWidth;
	int displayHeight;
	int penaltyTime;
	InputStream inputStream;
	int shotClockBase;
	boolean powerPlay;
	int keyDown;
	int keyLeft;
	int keyFire;
	int keyRight;
	int keyUp;
	int boundKeyDown;
	int boundKeyLeft;
	int boundKeyFire;
	int boundKeyExtra;
	int boundKeyRight;
	int boundKeyUp;
	/**
	 * Pressed state by key code: negativeKeys[-code] for negative codes, positiveKeys[code]
	 * otherwise; keyPressed ignores codes outside -99..99.
	 */
	boolean[] negativeKeys;
	boolean[] positiveKeys;
	boolean anyKeyDown;
	int lineCount;
	int rinkHalfHeight;
	Font font;
	boolean replayFlag;
	int shotTimer;
	int faceoffSpot;
	int subOutPlayer;
	boolean overtime;
	boolean matchRunning;
	/**
	 * Depth limit of the clip stack; the stack arrays hold clipStackSize + 1 entries so a push at
	 * the limit stays in bounds.
	 */
	int clipStackSize;
	int progressMax;
	int screenWidth;
	int centerX;
	int screenHeight;
	int centerY;
	/**
	 * Language strings from the chosen /res/lang0N.txt, one wrapped line per entry, read by fixed
	 * index throughout the screens.
	 */
	String[] texts;
	int textHalfHeight;
	boolean usePalette;
	int actIdle;
	int replayFrame;
	int languageCount;
	int rinkCenterZ;
	/**
	 * 32 RGB triples written into a PNG's PLTE chunk by createPalettedImage while usePalette is
	 * set.
	 */
	public byte[] palette = new byte[96];
	boolean wasHidden;
	int colorYellow;
	int shotCount;
	boolean showAllMarkers;
	boolean shootout;
	int[] aiTargetX;
	int[] aiTargetZ;
	int[] homeX;
	int[] homeY;
	boolean[] benched;
	int[] speedX;
	int[] speedZ;
	int[] speedY;
	int[] shotPower;
	int[] passPower;
	boolean[] tripped;
	int[] energy;
	int[] maxEnergy;
	int[] skill;
	int[] accelX;
	int[] accelZ;
	int[] aimX;
	int[] aimY;
	int[] slot;
	boolean[] selected;
	boolean[] hasShot;
	boolean[] hasPassed;
	boolean[] blocking;
	boolean[] fighting;
	boolean[] penalized;
	int[] injured;
	int[] startX;
	String[] names;
	int[] startZ;
	int[] zone;
	int[] number;
	int[] attack;
	int[] defense;
	int[] speed;
	int[] possession;
	int[] touchCooldown;
	int[] stamina;
	int[] aggression;
	String[] roleCode;
	int[] passTarget;
	boolean[] canGrab;
	boolean[] visible;
	int[] penaltyCount;
	int[] squad;
	boolean[] canCheck;
	int[] actionTimer;
	int[] lastTouch;
	int[] reaction;
	boolean[] falling;
	int[] prevX;
	int[] prevZ;
	int[] role;
	boolean[] onScreen;
	int[] markTarget;
	int[] action;
	/**
	 * Current animation of each entity; drawPlayer points it at one of the shared poses above,
	 * while setAction and the injured dive replace it with a private copy.
	 */
	CountedIntArray[] pose;
	int[] spriteImage;
	int[] frame;
	int[] facingX;
	int[] faceZ;
	int[] faceY;
	int[] timer;
	int[] screenX;
	int[] screenY;
	int[] frameTime;
	int[] destX;
	int[] destZ;
	boolean[] active;
	int[] velX;
	int[] velZ;
	int[] velY;
	/**
	 * posX runs along the rink within ±rinkHalfWidth (the goals sit at both x ends), posY across
	 * it within ±rinkHalfHeight and is projected as depth, and posZ is height above the ice: it
	 * lifts the sprite by posZ >> 5 and collideGoal ignores posZ of 700 or more.
	 */
	int[] posX;
	int[] dirX;
	int[] posZ;
	int[] dirY;
	int[] bounce;
	int[] posY;
	int goalOffset;
	int cameraHeight;
	int actDive;
	int period;
	int markerTimer;
	int roleMarker;
	int matchTime;
	int goalDelay;
	/**
	 * When false, keyReleased leaves keys marked pressed, so only releaseKey and resetInput clear
	 * them.
	 */
	boolean releaseClearsKeys;
	int globeScrollX;
	int globeScrollY;
	int actSkate;
	int goalDepth;
	int[] sinTable;
	/**
	 * Progress of the soft-key label animation 0..180; drawSoftLabel advances it by 6 a frame and
	 * draws nothing once it reaches 180.
	 */
	int softLabelSlide;
	int volume;
	int stateFall;
	int starIndex;
	long lastFrameTime;
	/**
	 * Per team: [0] slot of the entity to replace, [1] the chosen roster index + 1 (11 when none
	 * matched), [2] substitutions made so far; filled by drawPlayer when an entity is injured.
	 */
	int[][] substitution;
	int faceoffOffset;
	int actCheck;
	int[] turnoverTimer;
	/**
	 * Entity steered on each team, or -1; with -1 evaluateTackle lets any of that team's entities
	 * check or grab.
	 */
	int[] controlledPlayer;
	/**
	 * Direction each team attacks along x; goalies and braking entities face it, and drawPlayer
	 * compares it with sign(posX[0]).
	 */
	int[] teamDirection;
	int[][] lineSlots;
	int[] lineIndex;
	int[][] shotStats;
	int[][] saveStats;
	String[] teamName;
	int[][] periodScores;
	int[] shots;
	int[] penalties;
	int[] faceoffsWon;
	int[] score;
	boolean[][] timeoutsUsed;
	int[] formation;
	int[][] rosterAttack;
	int[][] playerWeights;
	int[][] rosterInjury;
	int[][] rosterStamina;
	String[][] rosterName;
	int[][] rosterNumber;
	int[][] rosterDefense;
	String[][] playerRoles;
	int[][] rosterPenaltyCount;
	boolean[][] substituted;
	int[][] playerHeights;
	boolean[][] substituteIn;
	int[][] warnings;
	int menuLineHeight;
	int actShoot;
	int actHold;
	int readIndex;
	int fileSize;
	boolean progressEnabled;
	VolumeControl[] volumeControls;
	int viewX;
	int projX;
	int deltaX;
	int viewY;
	int projY;
	int deltaY;
	int viewZ;
	int projDepth;
	int groupIndex;
	int animSpeed;
	boolean confirmExit;
	int perspective;
	int splitBlue;
	int viewCenterX;
	int viewCenterY;
	int splitGreen;
	int[] shirtColors;
	int[] stripeColors;
	int[] pantsColors;
	int[] socksColors;
	int splitRed;
	/**
	 * CRC-32 lookup table for the reflected polynomial 0xEDB88320, shared by all instances and
	 * built on first use by updateCrc.
	 */
	private static long[] crcTable = new long[256];
	private boolean crcReady;
	int userTeam;
	int scaleX;
	int scaleY;
	int depthScale;
	int difficulty;
	int visibleRows;
	/**
	 * Frame-skip gate: waitFrame clears it when behind schedule, and flush and the draw helpers
	 * that test it return at once while it is false.
	 */
	boolean drawEnabled;
	boolean redefiningKey;
	/**
	 * Knockout chart slots drawn by drawBracket: 0..7 first round, 8..11 second, 12..13 third and
	 * 14 the winner, filled by fillBracket.
	 */
	int[] bracket;
	/**
	 * Saved clip rectangles, one entry per pushClip level.
	 */
	int[] clipStackH;
	int[] clipStackW;
	int[] clipStackX;
	int[] clipStackY;
	boolean rulesEnabled;
	boolean extraTime;
	boolean friendlyMode;
	int[] goalsAgainst;
	int[] goalsFor;
	/**
	 * Pairings of the current round: pairings[0][m] is the first side of match m and becomes
	 * teams[0] in findMatch, pairings[1][m] the second.
	 */
	int[][] pairings;
	int cupDrawMode;
	Graphics buffer;
	boolean userIsHome;
	int keyBack;
	boolean knockedOut;
	int[] losses;
	int[] draws;
	int[] matchScore;
	int[] matchLengths;
	int[] wins;
	int clipDepth;
	int cupStage;
	int matchMenuItem;
	int mainMenuItem;
	int optionItem;
	int keyRow;
	int rosterSize;
	int formationStep;
	int[] formationPick;
	int teamCount;
	int cupCandidate;
	int kitMode;
	int listTop;
	Image backBuffer;
	/**
	 * Group table order as 1-based places into groups, sorted by showGroup and read by
	 * drawGroupTable.
	 */
	int[] standings;
	boolean suddenDeath;
	int[] points;
	int pickingSide;
	int durationIndex;
	int centerSpotX;
	int farLeftX;
	int farRightX;
	int nearLeftX;
	int nearRightX;
	int firstSpotX;
	int secondSpotX;
	int creaseTopX;
	int creaseBottomX;
	int creaseTopEndX;
	int creaseBottomEndX;
	int blueRightTopX;
	int blueRightBottomX;
	int blueLeftTopX;
	int blueLeftBottomX;
	int goalLineFarX;
	int goalLineNearX;
	int neutralSpotFarX;
	int neutralSpotNearX;
	int boardsY;
	int centerSpotY;
	int farLeftY;
	int farRightY;
	int nearLeftY;
	int nearRightY;
	int firstSpotY;
	int secondSpotY;
	int creaseTopY;
	int creaseBottomY;
	int creaseTopEndY;
	int creaseBottomEndY;
	int neutralSpotFarY;
	int neutralSpotNearY;
	int lastGoalTime;
	Random random;
	/**
	 * Teams still in the cup, in its first qualifiedCount entries; advanceCup refills it with each
	 * round's winners.
	 */
	int[] qualified;
	int qualifiedCount;
	boolean pickConfirmed;
	boolean paused;
	RecordStore recordStore;
	boolean cupManualDraw;
	boolean cupChooseMode;
	boolean cupSlotSelected;
	boolean cupChooseTeam;
	/**
	 * Name of the current screen, compared with == against literals, so it has to hold those same
	 * interned literals rather than strings built at run time.
	 */
	String screen;
	boolean formationPicking;
	int cupRound;
	int cupMatch;
	int[] teams;
	/**
	 * Goals of each side per match of the round, [side][match]; advanceCup reads them to pick
	 * winners.
	 */
	int[][] matchScores;
	boolean[] homeKit;
	boolean showGroupTable;
	boolean wonCup;
	int cupScrollX;
	int cameraX;
	int cupRow;
	int goalNearZ;
	int cupCol;
	int[] rowHeights;
	int goalFarZ;
	int cameraY;

	// Match state kept for MainPRG: restarts, shootout, penalties and the AI's per-player scratch
	boolean abortMatch;
	boolean centerFaceoff;
	boolean flagsChosen;
	boolean forfeitMatch;
	boolean freeHit;
	boolean inMatch;
	boolean inStoppage;
	boolean menuReturn;
	boolean mustHaveWinner;
	boolean pauseRequested;
	boolean penaltyShot;
	int bottomMargin;
	int cameraVelX;
	int cameraVelY;
	int endCounter;
	int goalSide;
	int headerHeight;
	int humanSide;
	int indicatorFaceoff;
	int indicatorGoal;
	int netBaseY;
	int netHalfWidth;
	int netTopTransformLeft;
	int netTopTransformRight;
	int netTopX;
	int netTopY;
	int netTransformLeft;
	int netTransformRight;
	int netX;
	int netY;
	int passCount;
	int penalizedPlayer;
	int periodLength;
	int shootoutRound;
	int shootoutTimer;
	int stoppageTime;
	int subInSlot;
	int tickCount;
	int[] acceleration;
	int[] ballDX;
	int[] ballDY;
	int[] catchState;
	int[] charging;
	int[] depth;
	int[] firstMate;
	int[] secondMate;
	int[] homeOffsetX;
	int[] homeOffsetY;
	int[] kickTarget;
	int[] lastDirX;
	int[] lastDirY;
	int[] penaltyTimer;
	int[] playerTeam;
	int[] rating;
	int[] restartTaker;
	int[] spriteTick;
	int[] targetX;
	int[] targetY;
	String[] name;
	boolean[] atHome;
	boolean[] ballNearHome;
	boolean[] nearHome;
	boolean[] fireHeld;
	boolean[] inAttackZone;
	boolean[] inOwnCrease;
	boolean[] inOwnZone;
	boolean[] inShootRange;
	int[] shootoutGoals;
	int[] shotsMissed;
	int[] shotsTaken;
	int[] teamBadge;
	int[] teamMode;
	int[][] nearest;
	int[][] nearestDistance;
	int[][] formationX;
	int[][] formationY;
	boolean[][] shotResults;
	int[][] rosterRating;
	int[][] rosterPenalties;
	int[][] rosterInjured;

	/**
	 * Sets defaults only: buffer, the screen size, the projection constants and the anchors come
	 * from setScreenSize, and the tables, poses and key bindings from initCanvas.
	 */
	HockeyCanvas() {
		usePalette = false;
		releaseClearsKeys = true;
		resourceClass = getClass();
		keyBack = -22;
		// Default bindings come from the Canvas game actions UP, DOWN, LEFT, RIGHT and FIRE;
		// loadKeys may override them with saved codes.
		keyUp = getKeyCode(1);
		keyDown = getKeyCode(6);
		keyLeft = getKeyCode(2);
		keyRight = getKeyCode(5);
		keyFire = getKeyCode(8);
		anchorCenter = 0;
		anchorTopLeft = 0;
		anchorTopCenter = 0;
		anchorTopRight = 0;
		anchorBottomLeft = 0;
		anchorBottomCenter = 0;
		anchorBottomRight = 0;
		font = null;
		textHeight = 8;
		textHalfHeight = 4;
		progressEnabled = false;
		wasHidden = false;
		softLabelSlide = 0;
		progressMax = 0;
		progress = 0;
		clipDepth = 0;
		clipStackSize = 5;
		// One extra entry per array so that pushClip at depth clipStackSize still writes in
		// bounds.
		clipStackX = new int[clipStackSize + 1];
		clipStackY = new int[clipStackSize + 1];
		clipStackW = new int[clipStackSize + 1];
		clipStackH = new int[clipStackSize + 1];
		globeScrollX = 0;
		globeScrollY = 0;
		readBuffer = null;
		readBufferSize = 1024;
		endOfFile = false;
		readIndex = 0;
		fileSize = 0;
		bytesRead = 0;
		bufferBase = 0;
		texts = new String[110];
		languageCount = 0;
		languageIndex = 1;
		clearScreen = true;
		needsFlush = true;
		animTick = 0;
		random = new Random();
		cosTable = new int[361];
		sinTable = new int[361];
		// Key codes -99..99 map into these two arrays; see keyPressed.
		positiveKeys = new boolean[100];
		negativeKeys = new boolean[100];
		images = new Image[50];
		frameSrcX = new int[256];
		frameSrcY = new int[256];
		frameWidths = new int[256];
		frameHeights = new int[256];
		sheetFirstFrame = new int[512];
		crcReady = false;
		volume = 50;
		soundPriorities = new int[10];
		soundStreams = new InputStream[10];
		volumeControls = new VolumeControl[10];
		players = new Player[10];
		currentSound = 0;
		cupRow = 0;
		cupCol = 0;
		cupDrawMode = 1;
		cupCandidate = 1;
		humanTeam = 0;
		starIndex = 0;
		teamRating = 0;
		formationPicking = false;
		formationStep = 0;
		cupScrollX = 0;
		showGroupTable = false;
		redefiningKey = false;
		keyRow = 0;
		rowHeights = new int[4];
		visibleRows = 0;
		listTop = 0;
		pickConfirmed = false;
		optionItem = 1;
		matchMenuItem = 1;
		matchRunning = false;
		screen = "mainmenu";
		cupManualDraw = false;
		cupSlotSelected = false;
		cupChooseMode = true;
		cupChooseTeam = false;
		mainMenuItem = 1;
		menuLineHeight = 9;
		confirmExit = false;
		rosterSize = 21;
		userIsHome = true;
		friendlyMode = true;
		cupStage = 1;
		teamCount = 8;
		colorYellow = 0;
		colorBlue = 0;
		colorGreen = 0;
		colorRed = 0;
		userTeam = 0;
		teams = new int[2];
		pickingSide = 0;
		matchLengths = new int[4];
		durationIndex = 0;
		difficulty = 3;
		rulesEnabled = true;
		suddenDeath = true;
		kitMode = 1;
		homeKit = new boolean[2];
		matchScore = new int[2];
		matchScores = new int[2][8];
		groups = new int[4][4];
		wins = new int[16];
		draws = new int[16];
		losses = new int[16];
		goalsFor = new int[16];
		goalsAgainst = new int[16];
		points = new int[16];
		standings = new int[]{1, 2, 3, 4};
		groupIndex = 1;
		bracket = new int[15];
		qualifiedCount = 16;
		qualified = new int[16];
		pairings = new int[2][8];
		knockedOut = false;
		wonCup = false;
		extraTime = false;
		shirtColors = new int[2];
		stripeColors = new int[2];
		pantsColors = new int[2];
		socksColors = new int[2];
		rosterName = new String[2][rosterSize];
		playerRoles = new String[2][rosterSize];
		playerWeights = new int[2][rosterSize];
		playerHeights = new int[2][rosterSize];
		rosterDefense = new int[2][rosterSize];
		rosterStamina = new int[2][rosterSize];
		rosterAttack = new int[2][rosterSize];
		rosterNumber = new int[2][rosterSize];
		warnings = new int[2][rosterSize];
		rosterPenaltyCount = new int[2][rosterSize];
		rosterInjury = new int[2][rosterSize];
		substituted = new boolean[2][rosterSize];
		substituteIn = new boolean[2][rosterSize];
		formationPick = new int[2];
		statusIcon = 0;
		period = 1;
		turnoverTimer = new int[2];
		shots = new int[2];
		penalties = new int[2];
		faceoffsWon = new int[2];
		score = new int[2];
		lineIndex = new int[2];
		teamName = new String[2];
		controlledPlayer = new int[2];
		teamDirection = new int[2];
		periodScores = new int[2][4];
		lineSlots = new int[2][4];
		timeoutsUsed = new boolean[2][5];
		formation = new int[2];
		shotStats = new int[2][12];
		saveStats = new int[2][12];
		lastScorer = 0;
		pauseTimer = 0;
		periodTime = 0;
		matchTime = 0;
		replayFlag = false;
		penaltyTime = 0;
		shotTimer = 0;
		shotClockBase = 0;
		shotCount = 0;
		powerPlay = false;
		trackShotTime = false;
		shootout = false;
		replayFrame = 0;
		goalDelay = 0;
		messageText = "";
		messageTime = 0;
		// Entity arrays hold 26 slots; drawPlayer draws entity 0 as a single image and the others
		// as sprite-sheet frames.
		pose = new CountedIntArray[26];
		attack = new int[26];
		startX = new int[26];
		skill = new int[26];
		spriteImage = new int[26];
		lastTouch = new int[26];
		slot = new int[26];
		aggression = new int[26];
		possession = new int[26];
		stamina = new int[26];
		touchCooldown = new int[26];
		speed = new int[26];
		passTarget = new int[26];
		startZ = new int[26];
		zone = new int[26];
		homeX = new int[26];
		homeY = new int[26];
		aiTargetX = new int[26];
		aiTargetZ = new int[26];
		aimX = new int[26];
		aimY = new int[26];
		accelX = new int[26];
		accelZ = new int[26];
		posX = new int[26];
		posZ = new int[26];
		posY = new int[26];
		destX = new int[26];
		destZ = new int[26];
		screenX = new int[26];
		screenY = new int[26];
		velX = new int[26];
		velZ = new int[26];
		velY = new int[26];
		speedX = new int[26];
		speedZ = new int[26];
		speedY = new int[26];
		facingX = new int[26];
		faceZ = new int[26];
		faceY = new int[26];
		bounce = new int[26];
		frame = new int[26];
		frameTime = new int[26];
		action = new int[26];
		squad = new int[26];
		prevX = new int[26];
		prevZ = new int[26];
		timer = new int[26];
		markTarget = new int[26];
		penaltyCount = new int[26];
		injured = new int[26];
		number = new int[26];
		role = new int[26];
		defense = new int[26];
		energy = new int[26];
		maxEnergy = new int[26];
		reaction = new int[26];
		dirY = new int[26];
		dirX = new int[26];
		passPower = new int[26];
		shotPower = new int[26];
		actionTimer = new int[26];
		roleCode = new String[26];
		names = new String[26];
		active = new boolean[26];
		visible = new boolean[26];
		onScreen = new boolean[26];
		falling = new boolean[26];
		selected = new boolean[26];
		fighting = new boolean[26];
		hasPassed = new boolean[26];
		penalized = new boolean[26];
		blocking = new boolean[26];
		tripped = new boolean[26];
		hasShot = new boolean[26];
		benched = new boolean[26];
		canCheck = new boolean[26];
		canGrab = new boolean[26];
		boardsY = 0;
		lastGoalTime = 0;
		goalFarZ = 0;
		goalNearZ = 0;
		cameraHeight = -35000;
		cameraX = 0;
		cameraY = 0;
		cupRound = 0;
		cupMatch = 0;
		// Rink geometry in world units, each value half the one before: half-width 4000 gives
		// half-height 2000, goalOffset 1000, creaseRadius 500 and goalDepth 250, so faceoffOffset
		// is 3000 and rinkCenterZ 20000.
		rinkHalfWidth = 4000;
		rinkZ = 18000;
		rinkHalfHeight = rinkHalfWidth >> 1;
		goalOffset = rinkHalfHeight >> 1;
		creaseRadius = goalOffset >> 1;
		goalDepth = creaseRadius >> 1;
		faceoffOffset = rinkHalfHeight + goalOffset;
		rinkCenterZ = rinkZ + rinkHalfHeight;
		firstStatSum = 0;
		thirdStatSum = 0;
		secondStatSum = 0;
		teamRatings = new int[teamCount];
		markerTimer = 0;
		// Action codes stored in action[]; drawPlayer chooses a pose and an animation speed for
		// each.
		actIdle = 0;
		actSkate = 1;
		actShoot = 2;
		actRush = 4;
		stateFall = 5;
		actBrake = 6;
		actCheck = 7;
		actHold = 8;
		actDive = 10;
		stateSpecial = 20;
		roleGoalie = 1;
		roleMarker = 2;
		animSpeed = 0;
		substitution = new int[2][3];
		faceoffSpot = 0;
		subOutPlayer = 0;
		paused = false;
		isRunning = true;
		indicatorFaceoff = 0;
		indicatorGoal = 1;
		acceleration = new int[26];
		ballDX = new int[26];
		ballDY = new int[26];
		catchState = new int[26];
		charging = new int[26];
		depth = new int[26];
		firstMate = new int[26];
		secondMate = new int[26];
		homeOffsetX = new int[26];
		homeOffsetY = new int[26];
		kickTarget = new int[26];
		lastDirX = new int[26];
		lastDirY = new int[26];
		penaltyTimer = new int[26];
		playerTeam = new int[26];
		rating = new int[26];
		restartTaker = new int[26];
		spriteTick = new int[26];
		targetX = new int[26];
		targetY = new int[26];
		name = new String[26];
		atHome = new boolean[26];
		ballNearHome = new boolean[26];
		nearHome = new boolean[26];
		fireHeld = new boolean[26];
		inAttackZone = new boolean[26];
		inOwnCrease = new boolean[26];
		inOwnZone = new boolean[26];
		inShootRange = new boolean[26];
		shootoutGoals = new int[2];
		shotsMissed = new int[2];
		shotsTaken = new int[2];
		teamBadge = new int[2];
		teamMode = new int[2];
		nearest = new int[2][4];
		nearestDistance = new int[2][4];
		formationX = new int[2][12];
		formationY = new int[2][12];
		shotResults = new boolean[2][5];
		rosterRating = new int[2][rosterSize];
		rosterPenalties = new int[2][rosterSize];
		rosterInjured = new int[2][rosterSize];
	}

	final int abs(int value) {
		if (value > 0) {
			return value;
		}
		return -value;
	}

	/**
	 * Appends text as a new record of the open store; record IDs grow in insertion order, which
	 * saveKeys and loadKeys rely on. Any failure is dropped.
	 */
	final void addRecord(String text) {
		text.length();
		byte[] bytes = text.getBytes();
		try {
			recordStore.addRecord(bytes, 0, bytes.length);
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Credits amount to the team whose attack direction equals direction and remembers that
	 * direction in lastScorer; with trackShotTime the shot timer restarts at matchTime +
	 * shotClockBase - 1000.
	 */
	final void scoreGoal(int direction, int amount) {
		if (teamDirection[0] == direction) {
			score[0] += amount;
		} else {
			score[1] += amount;
		}
		lastScorer = direction;
		if (trackShotTime) {
			shotTimer = matchTime + shotClockBase - 1000;
		}
	}

	/**
	 * Returns the lowest pressed non-negative code, else the negated lowest pressed negative
	 * index, else 0; a held key 0 therefore also returns 0.
	 */
	final int lastKey() {
		for (int i = 0; i < positiveKeys.length; i++) {
			if (positiveKeys[i]) {
				return i;
			}
		}
		for (int i = 0; i < negativeKeys.length; i++) {
			if (negativeKeys[i]) {
				return -i;
			}
		}
		return 0;
	}

	/**
	 * Height of the image in a slot as a short, or 0 when the slot is empty; imageWidth below
	 * works the same way.
	 */
	final short imageHeight(int index) {
		if (images[index] != null) {
			return (short) images[index].getHeight();
		}
		return 0;
	}

	final short imageWidth(int index) {
		if (images[index] != null) {
			return (short) images[index].getWidth();
		}
		return 0;
	}

	/**
	 * Distance on the ice between two entities, from posX and posY only, so height is ignored;
	 * offsets of 300 and 400 give sqrt(250000) = 500.
	 */
	final int playerDistance(int first, int second) {
		int dx = posX[first] - posX[second];
		int dz = posY[first] - posY[second];
		return sqrt((long) (dx * dx + dz * dz));
	}

	/**
	 * Standard CRC-32 of data[start..end): start from all ones, run the table update, then invert
	 * all 32 bits.
	 */
	private final long crc32(byte[] data, int start, int end) {
		return updateCrc(4294967295L, data, start, end) ^ 0xffffffffL;
	}

	/**
	 * Decides whether an entity may check the holder of entity 0 or grab it when loose. Both flags
	 * start false; eligibility needs no touch cooldown, a team with no steered entity or this one
	 * as the steered entity, an idle or skating action and a non-goalie role. If someone holds
	 * entity 0, canCheck needs actionTimer below 1 and distance under 640; otherwise canGrab needs
	 * the team's turnover timer expired and distance under 600.
	 */
	final void evaluateTackle(int player, int team) {
		canCheck[player] = false;
		canGrab[player] = false;
		if (touchCooldown[player] < 1 && ((controlledPlayer[team] == -1) | (controlledPlayer[team] == player))
				&& ((action[player] == actSkate) | (action[player] == actIdle)) && role[player] != roleGoalie) {
			if (possession[0] != 0) {
				if (actionTimer[player] < 1 && playerDistance(player, 0) < 640) {
					canCheck[player] = true;
				}
				return;
			}
			if (turnoverTimer[team] <= 0 && playerDistance(player, 0) < 600) {
				canGrab[player] = true;
			}
		}
	}

	/**
	 * humanTeam is the array side, 0 or 1, that holds the user's team.
	 */
	final void updateTeamSide() {
		if (userIsHome) {
			humanTeam = 0;
			return;
		}
		humanTeam = 1;
	}

	final void closeRecord() {
		try {
			recordStore.closeRecordStore();
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Closes the reader stream and resets every reader field, so the next beginRead starts from a
	 * clean cursor; an IOException on close is ignored.
	 */
	final void closeResource() {
		try {
			inputStream.close();
			endOfFile = false;
		} catch (IOException e) {}
		endOfFile = false;
		readBuffer = null;
		readIndex = 0;
		bytesRead = 0;
		bufferBase = 0;
		System.gc();
	}

	/**
	 * Wraps angle before the table lookup: 400 becomes 40, -30 becomes 330 through mod, and 360
	 * stays 360 (value 128).
	 */
	final int cos(int angle) {
		if (angle > 360) {
			angle %= 360;
		} else if (angle < 0) {
			angle = mod(angle, 360);
		}
		return cosTable[angle];
	}

	/**
	 * Builds the shared poses as frame indices into the player sheets. Run and move poses
	 * alternate two frames; stand, guard and crouch poses hold one; knock poses repeat one frame
	 * twice so they last two animation steps. prepareMatch calls this again so a new match starts
	 * from untouched shared poses.
	 */
	final void initPoses() {
		runRightPose = new CountedIntArray(2);
		runRightPose.frames[0] = 23;
		runRightPose.frames[1] = 24;
		runRightPose.frameCount = 2;
		runLeftPose = new CountedIntArray(2);
		runLeftPose.frames[0] = 25;
		runLeftPose.frames[1] = 26;
		runLeftPose.frameCount = 2;
		runUpPose = new CountedIntArray(2);
		runUpPose.frames[0] = 27;
		runUpPose.frames[1] = 28;
		runUpPose.frameCount = 2;
		runDownPose = new CountedIntArray(2);
		runDownPose.frames[0] = 29;
		runDownPose.frames[1] = 30;
		runDownPose.frameCount = 2;
		crouchRightPose = new CountedIntArray(1);
		crouchRightPose.frames[0] = 1;
		crouchRightPose.frameCount = 1;
		crouchLeftPose = new CountedIntArray(1);
		crouchLeftPose.frames[0] = 3;
		crouchLeftPose.frameCount = 1;
		knockRightPose = new CountedIntArray(2);
		knockRightPose.frames[0] = 2;
		knockRightPose.frames[1] = 2;
		knockRightPose.frameCount = 2;
		knockLeftPose = new CountedIntArray(2);
		knockLeftPose.frames[0] = 4;
		knockLeftPose.frames[1] = 4;
		knockLeftPose.frameCount = 2;
		standRightPose = new CountedIntArray(1);
		standRightPose.frames[0] = 23;
		standRightPose.frameCount = 1;
		standLeftPose = new CountedIntArray(1);
		standLeftPose.frames[0] = 25;
		standLeftPose.frameCount = 1;
		standUpPose = new CountedIntArray(1);
		standUpPose.frames[0] = 27;
		standUpPose.frameCount = 1;
		standDownPose = new CountedIntArray(1);
		standDownPose.frames[0] = 29;
		standDownPose.frameCount = 1;
		guardRightPose = new CountedIntArray(1);
		guardRightPose.frames[0] = 1;
		guardRightPose.frameCount = 1;
		guardLeftPose = new CountedIntArray(1);
		guardLeftPose.frames[0] = 3;
		guardLeftPose.frameCount = 1;
		faceRightPose = new CountedIntArray(2);
		faceRightPose.frames[0] = 1;
		faceRightPose.frames[1] = 2;
		faceRightPose.frameCount = 2;
		faceLeftPose = new CountedIntArray(2);
		faceLeftPose.frames[0] = 3;
		faceLeftPose.frames[1] = 4;
		faceLeftPose.frameCount = 2;
		moveLeftPose = new CountedIntArray(2);
		moveLeftPose.frames[0] = 25;
		moveLeftPose.frames[1] = 26;
		moveLeftPose.frameCount = 2;
		moveRightPose = new CountedIntArray(2);
		moveRightPose.frames[0] = 23;
		moveRightPose.frames[1] = 24;
		moveRightPose.frameCount = 2;
		moveUpPose = new CountedIntArray(3);
		moveUpPose.frames[0] = 27;
		moveUpPose.frames[1] = 28;
		moveUpPose.frames[2] = 28; // an injured player slides on a third frame
		moveUpPose.frameCount = 2;
		moveDownPose = new CountedIntArray(3);
		moveDownPose.frames[0] = 29;
		moveDownPose.frames[1] = 30;
		moveDownPose.frames[2] = 30; // an injured player slides on a third frame
		moveDownPose.frameCount = 2;
		specialPose = new CountedIntArray(1);
		specialPose.frames[0] = 46;
		specialPose.frameCount = 1;
	}

	/**
	 * Deletes the whole named record store; a missing store is ignored.
	 */
	final void deleteRecord(String name) {
		try {
			RecordStore.deleteRecordStore(name);
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * True when any of several fixed key codes, or the user-bound down key, is held; the left,
	 * right and up tests below follow the same pattern.
	 */
	final boolean isDownPressed() {
		return isKeyDown(-6) | isKeyDown(-11) | isKeyDown(-60) | isKeyDown(11) | isKeyDown(60) | isKeyDown(boundKeyDown);
	}

	/**
	 * Mode 0 wipes the screen in the given colour: two passes of 2-pixel bands every 4 rows,
	 * offset 0 then 2, each flushed and held 125 ms, then a full fill. Other modes only reset the
	 * frame timer. drawEnabled is forced on before each pass so frame skipping cannot drop part of
	 * the wipe.
	 */
	final void resetDisplay(int mode, int red, int green, int blue, String text) {
		drawEnabled = true;
		resetFrameTimer();
		if (mode == 0) {
			buffer.setColor(red, green, blue);
			for (int offset = 0; offset <= 3; offset += 2) {
				drawEnabled = true;
				for (int y = offset; y <= screenHeight; y += 4) {
					buffer.drawRect(0, y, screenWidth, 2);
				}
				flush();
				waitFrame(125);
			}
			drawEnabled = true;
			buffer.fillRect(0, 0, screenWidth, screenHeight);
			flush();
			waitFrame(125);
		}
		resetFrameTimer();
	}

	/**
	 * Allocates a fresh read buffer and opens the lower-cased resource path, returning whether it
	 * exists; the stream stays open for the caller to close.
	 */
	final boolean openResource(String path) {
		readBuffer = null;
		inputStream = null;
		System.gc();
		readBuffer = new byte[readBufferSize];
		inputStream = getClass().getResourceAsStream(path.toLowerCase());
		if (inputStream != null) {
			return true;
		}
		return false;
	}

	/**
	 * Counts a resource's bytes by reading it through once and closing it; 0 means missing, empty
	 * or unreadable, which beginRead treats as failure.
	 */
	final int resourceSize(String path) {
		int read = -2;
		int total = 0;
		readBuffer = null;
		inputStream = null;
		System.gc();
		readBuffer = new byte[readBufferSize];
		inputStream = getClass().getResourceAsStream(path.toLowerCase());
		if (inputStream == null) {
			return 0;
		}
		try {
			// read starts at -2 so the loop runs at least once; it ends when a read returns -1 or
			// 0.
			while ((read != -1) & (read != 0)) {
				if ((read = inputStream.read(readBuffer)) != -1) {
					total += read;
				}
			}
			inputStream.close();
			return total;
		} catch (IOException e) {
			inputStream = null;
			return 0;
		}
	}

	/**
	 * Draws text with its vertical middle near y by shifting up textHalfHeight. align picks the
	 * anchor: 1 TOP|LEFT, 0 TOP|HCENTER, -1 TOP|RIGHT, 2 BOTTOM|LEFT, -2 BOTTOM|RIGHT; any other
	 * value leaves anchor 0, which Graphics treats as top-left.
	 */
	final void drawText(int layer, int x, int y, String text, int align) {
		if (!drawEnabled) {
			return;
		}
		int anchor = 0;
		if (align == 1) {
			anchor = 20;
		}
		if (align == 0) {
			anchor = 17;
		}
		if (align == -1) {
			anchor = 24;
		}
		if (align == 2) {
			anchor = 36;
		}
		if (align == -2) {
			anchor = 40;
		}
		buffer.drawString(text, x, y - textHalfHeight, anchor);
	}

	/**
	 * Fills the degrees strictly between two key angles by linear interpolation with integer
	 * division; from 0 (cos 128) to 22 (cos 117), degree 11 gets 128 + (-11 * 11) / 22 = 128 - 5 =
	 * 123.
	 */
	final void interpolateTables(int from, int to) {
		int cosFrom = cosTable[from];
		int cosTo = cosTable[to];
		int sinFrom = sinTable[from];
		int sinTo = sinTable[to];
		int span = to - from;
		for (int angle = from + 1; angle < to; angle++) {
			cosTable[angle] = cosFrom + (cosTo - cosFrom) * (angle - from) / span;
			sinTable[angle] = sinFrom + (sinTo - sinFrom) * (angle - from) / span;
		}
	}

	/**
	 * Length of a resource found by reading it in 4 KB chunks, or -1 on any failure;
	 * createPalettedImage calls it only after openResource has confirmed the resource exists.
	 */
	public final int streamLength(String path) {
		DataInputStream stream = new DataInputStream(resourceClass.getResourceAsStream(path));
		int total = 0;
		byte[] chunk = new byte[4096];
		try {
			while (true) {
				int read;
				if ((read = stream.read(chunk)) <= 0) {
					stream.close();
					stream = null;
					return total;
				}
				total += read;
			}
		} catch (Exception e) {
			try {
				stream.close();
			} catch (Exception closeError) {}
			return -1;
		}
	}

	/**
	 * Returns the index-th field, counted from 1, of text split on separator, the whole text for
	 * index -1, and "" when there are fewer fields; the last field runs to the final character.
	 * field("a,b,c", 2, ',') meets the second comma at position 3 with start 2 and returns "b".
	 */
	final String field(String text, int index, char separator) {
		int found = 0;
		int start = 0;
		if (index == -1) {
			return text;
		}
		for (int pos = 0; pos < text.length(); pos++) {
			if ((text.charAt(pos) == separator) | (pos == text.length() - 1)) {
				if (index == ++found) {
					if (pos == text.length() - 1) {
						return text.substring(start, pos + 1);
					}
					return text.substring(start, pos);
				}
				start = pos + 1;
			}
		}
		return "";
	}

	/**
	 * Splits 0xRRGGBB into splitRed, splitGreen and splitBlue by shifts and subtraction, the
	 * inverse of rgb; rgb(183, 0, 39) splits back into 183, 0 and 39.
	 */
	final void splitColor(int color) {
		splitRed = color >> 8 >> 8;
		int rest = color - (splitRed << 8 << 8);
		splitGreen = rest >> 8;
		splitBlue = rest - (splitGreen << 8);
	}

	/**
	 * Draws the ice for the current camera: sets the vertical view centre from cameraHeight and
	 * cameraY, projects rink corners and line positions at height cameraHeight, fills the
	 * background, then draws the markings of the end the camera is over (the right end when
	 * cameraX > 0, else the left): circles and spot images, crease lines and the goal line. The
	 * outline, the doubled middle line, two blue lines and the centre circle follow, and the
	 * corners are rounded last.
	 */
	final void drawRink() {
		buffer.setColor(150, 150, 150);
		// With cameraHeight -35000 and cameraY 0 this gives viewCenterY = -547 - 180 + 0 - 85 =
		// -812, since >> 6 rounds -546.875 down.
		viewCenterY = (cameraHeight >> 6) - 180 + (cameraY >> 4) - 85;
		viewX = cameraX;
		project(-rinkHalfWidth, cameraHeight, rinkHalfWidth + rinkZ + 500);
		buffer.setColor(222, 231, 206);
		buffer.fillRect(0, 0, screenWidth, screenHeight);
		project(0, cameraHeight, rinkZ + rinkHalfHeight);
		centerSpotX = projX;
		centerSpotY = projY;
		project(-rinkHalfWidth, cameraHeight, rinkZ + rinkHalfWidth);
		farLeftX = projX;
		farLeftY = projY;
		project(-rinkHalfWidth, cameraHeight, rinkZ);
		nearLeftX = projX;
		nearLeftY = projY;
		project(rinkHalfWidth, cameraHeight, rinkZ + rinkHalfWidth);
		farRightX = projX;
		farRightY = projY;
		project(rinkHalfWidth, cameraHeight, rinkZ);
		nearRightX = projX;
		nearRightY = projY;
		project(goalOffset + creaseRadius, cameraHeight, rinkZ + rinkHalfHeight);
		blueRightTopX = projX;
		project(goalOffset + creaseRadius, cameraHeight, rinkZ - rinkHalfHeight);
		blueRightBottomX = projX;
		project(-goalOffset - creaseRadius, cameraHeight, rinkZ + rinkHalfHeight);
		blueLeftTopX = projX;
		project(-goalOffset - creaseRadius, cameraHeight, rinkZ - rinkHalfHeight);
		blueLeftBottomX = projX;
		// Saves the clip so the 10-pixel clips set for the spot images below can be undone by
		// popClip.
		pushClip();
		if (cameraX > 0) {
			drawShape(0, farRightX, farRightY, nearRightX, nearRightY);
			project(rinkHalfWidth, cameraHeight, goalNearZ);
			project(rinkHalfWidth - goalOffset - creaseRadius, cameraHeight, goalNearZ);
			firstSpotX = projX;
			firstSpotY = projY;
			project(rinkHalfWidth, cameraHeight, goalFarZ);
			project(rinkHalfWidth - goalOffset - creaseRadius, cameraHeight, goalFarZ);
			secondSpotX = projX;
			secondSpotY = projY;
			project(rinkHalfWidth - goalOffset - creaseRadius, cameraHeight, goalNearZ + creaseRadius);
			project(rinkHalfWidth - goalOffset - creaseRadius, cameraHeight, goalFarZ - creaseRadius);
			project(rinkHalfWidth - goalOffset, cameraHeight, goalNearZ + creaseRadius + goalDepth);
			creaseTopX = projX;
			creaseTopY = projY;
			project(rinkHalfWidth - goalOffset, cameraHeight, goalFarZ - creaseRadius - goalDepth);
			creaseBottomX = projX;
			creaseBottomY = projY;
			project(rinkHalfWidth - goalOffset + (goalDepth >> 1), cameraHeight,
					goalNearZ + creaseRadius + goalDepth);
			creaseTopEndX = projX;
			creaseTopEndY = projY;
			project(rinkHalfWidth - goalOffset + (goalDepth >> 1), cameraHeight,
					goalFarZ - creaseRadius - goalDepth);
			creaseBottomEndX = projX;
			creaseBottomEndY = projY;
			project(rinkHalfWidth - goalOffset - (goalDepth >> 1), cameraHeight, rinkZ + rinkHalfHeight);
			project(rinkHalfWidth - goalOffset + (goalDepth >> 1), cameraHeight, rinkZ + rinkHalfWidth);
			goalLineFarX = projX;
			project(rinkHalfWidth - goalOffset + (goalDepth >> 1), cameraHeight, rinkZ);
			goalLineNearX = projX;
			project(goalOffset + creaseRadius - 15, cameraHeight, goalFarZ);
			neutralSpotFarX = projX;
			neutralSpotFarY = projY;
			project(goalOffset + creaseRadius - 15, cameraHeight, goalNearZ);
			neutralSpotNearX = projX;
			neutralSpotNearY = projY;
			buffer.setColor(247, 132, 115);
			buffer.drawArc(firstSpotX - 20, firstSpotY - 10, 40, 20, 0, 360);
			buffer.drawArc(secondSpotX - 20, secondSpotY - 10, 40, 20, 0, 360);
			drawImage(13, firstSpotX, firstSpotY, anchorCenter);
			drawImage(13, secondSpotX, secondSpotY, anchorCenter);
			buffer.setClip(neutralSpotFarX - 5, neutralSpotFarY - 5, 10, 10);
			drawImage(13, neutralSpotFarX, neutralSpotFarY, anchorCenter);
			buffer.setClip(neutralSpotNearX - 5, neutralSpotNearY - 5, 10, 10);
			drawImage(13, neutralSpotNearX, neutralSpotNearY, anchorCenter);
		} else {
			drawShape(0, farLeftX, farLeftY, nearLeftX, nearLeftY);
			project(-rinkHalfWidth, cameraHeight, goalNearZ);
			project(-rinkHalfWidth + goalOffset + creaseRadius, cameraHeight, goalNearZ);
			firstSpotX = projX;
			firstSpotY = projY;
			project(-rinkHalfWidth, cameraHeight, goalFarZ);
			project(-rinkHalfWidth + goalOffset + creaseRadius, cameraHeight, goalFarZ);
			secondSpotX = projX;
			secondSpotY = projY;
			project(-rinkHalfWidth + goalOffset + creaseRadius, cameraHeight, goalNearZ + creaseRadius);
			project(-rinkHalfWidth + goalOffset + creaseRadius, cameraHeight, goalFarZ - creaseRadius);
			project(-rinkHalfWidth + goalOffset, cameraHeight, goalNearZ + creaseRadius + goalDepth);
			creaseTopX = projX;
			creaseTopY = projY;
			project(-rinkHalfWidth + goalOffset, cameraHeight, goalFarZ - creaseRadius - goalDepth);
			creaseBottomX = projX;
			creaseBottomY = projY;
			project(-rinkHalfWidth + goalOffset - (goalDepth >> 1), cameraHeight,
					goalNearZ + creaseRadius + goalDepth);
			creaseTopEndX = projX;
			creaseTopEndY = projY;
			project(-rinkHalfWidth + goalOffset - (goalDepth >> 1), cameraHeight,
					goalFarZ - creaseRadius - goalDepth);
			creaseBottomEndX = projX;
			creaseBottomEndY = projY;
			project(-rinkHalfWidth + goalOffset + (goalDepth >> 1), cameraHeight, rinkZ + rinkHalfHeight);
			project(-rinkHalfWidth + goalOffset - (goalDepth >> 1), cameraHeight, rinkZ + rinkHalfWidth);
			goalLineFarX = projX;
			project(-rinkHalfWidth + goalOffset - (goalDepth >> 1), cameraHeight, rinkZ);
			goalLineNearX = projX;
			project(-goalOffset - creaseRadius + 15, cameraHeight, goalFarZ);
			neutralSpotFarX = projX;
			neutralSpotFarY = projY;
			project(-goalOffset - creaseRadius + 15, cameraHeight, goalNearZ);
			neutralSpotNearX = projX;
			neutralSpotNearY = projY;
			buffer.setColor(247, 132, 115);
			buffer.drawArc(firstSpotX - 20, firstSpotY - 10, 40, 20, 0, 360);
			buffer.drawArc(secondSpotX - 20, secondSpotY - 10, 40, 20, 0, 360);
			drawImage(13, firstSpotX, firstSpotY, anchorCenter);
			drawImage(13, secondSpotX, secondSpotY, anchorCenter);
			buffer.setClip(neutralSpotFarX - 5, neutralSpotFarY - 5, 10, 10);
			drawImage(13, neutralSpotFarX, neutralSpotFarY, anchorCenter);
			buffer.setClip(neutralSpotNearX - 5, neutralSpotNearY - 5, 10, 10);
			drawImage(13, neutralSpotNearX, neutralSpotNearY, anchorCenter);
		}
		popClip();
		buffer.setColor(247, 132, 115);
		drawShape(0, creaseTopX, creaseTopY, creaseTopEndX, creaseTopEndY);
		drawShape(0, creaseBottomX, creaseBottomY, creaseBottomEndX, creaseBottomEndY);
		drawShape(0, creaseTopX, creaseTopY, creaseBottomX, creaseBottomY);
		buffer.setColor(150, 150, 150);
		drawShape(0, farLeftX, farLeftY, farRightX, farRightY);
		drawShape(0, nearLeftX, nearLeftY, nearRightX, nearRightY);
		drawShape(0, farLeftX, farLeftY, nearLeftX, nearLeftY);
		drawShape(0, farRightX, farRightY, nearRightX, nearRightY);
		buffer.setColor(247, 132, 115);
		// Two lines one pixel either side of the midpoints of the far and near edges form the
		// thick middle line.
		drawShape(0, (farLeftX + farRightX >> 1) - 1, farRightY, (nearLeftX + nearRightX >> 1) - 1, nearRightY);
		drawShape(0, (farLeftX + farRightX >> 1) + 1, farRightY, (nearLeftX + nearRightX >> 1) + 1, nearRightY);
		buffer.setColor(120, 150, 255);
		drawShape(0, blueRightTopX, farRightY, blueRightBottomX, nearRightY);
		drawShape(0, blueLeftTopX, farRightY, blueLeftBottomX, nearRightY);
		buffer.setColor(247, 132, 115);
		drawShape(0, goalLineFarX, farRightY, goalLineNearX, nearRightY);
		buffer.setColor(247, 132, 115);
		buffer.drawArc(centerSpotX - 25, centerSpotY - 15, 50, 30, 0, 360);
		pushClip();
		buffer.setClip(centerSpotX - 5, centerSpotY - 5, 10, 10);
		drawImage(13, centerSpotX, centerSpotY, anchorCenter);
		popClip();
		buffer.setColor(222, 231, 206);
		// Corners: background rectangles cover the square corners of the outline and quarter arcs
		// redraw them rounded.
		buffer.fillRect(farLeftX - 1, farLeftY, 15, 7);
		buffer.setColor(150, 150, 150);
		buffer.drawArc(farLeftX - 1, farLeftY, 30, 15, 90, 90);
		buffer.setColor(222, 231, 206);
		buffer.fillRect(nearLeftX - 1, nearLeftY - 7, 15, 8);
		buffer.setColor(150, 150, 150);
		buffer.drawArc(nearLeftX + 1, nearLeftY - 16, 30, 15, 180, 90);
		buffer.setColor(222, 231, 206);
		buffer.fillRect(farRightX - 14, farRightY, 15, 7);
		buffer.setColor(150, 150, 150);
		buffer.drawArc(farRightX - 30, farRightY, 30, 15, 0, 90);
		buffer.setColor(222, 231, 206);
		buffer.fillRect(nearRightX - 14, nearRightY - 7, 15, 8);
		buffer.setColor(150, 150, 150);
		buffer.drawArc(nearRightX - 32, nearRightY - 16, 30, 15, 270, 90);
	}

	final void tickMessage() {
		if (messageTime > 0) {
			messageTime--;
		}
	}

	/**
	 * Switches an entity's action and restarts its animation; the pose becomes a private copy
	 * limited to one frame until drawPlayer points it at a shared pose again.
	 */
	final void setAction(int player, int newState) {
		frame[player] = 0;
		frameTime[player] = 0;
		action[player] = newState;
		if (pose[player] != null) {
			pose[player] = copyPose(pose[player], 1);
		}
	}

	// The player's own copy of a shared pose, with its own frame count: the other players' poses stay whole
	final CountedIntArray copyPose(CountedIntArray shared, int frameCount) {
		CountedIntArray own = new CountedIntArray(shared.frames.length);
		System.arraycopy(shared.frames, 0, own.frames, 0, shared.frames.length);
		own.frameCount = frameCount;
		return own;
	}

	/**
	 * Shows text until tickMessage has counted messageTime down from time; drawMessage draws it
	 * centred while the count is above zero.
	 */
	final void showMessage(String text, int time, int priority) {
		messageTime = time;
		messageText = text;
	}

	// Start-up: tables, settings, poses, saved keys, the splash (which sets the row heights) and the draw gate
	final void initCanvas() {
		initTrigTables();
		initSettings();
		initPoses();
		loadKeys();
		showSplash();
		resetFrameTimer();
	}

	/**
	 * Resets every menu and cup selection and opens the main menu.
	 */
	final void initMenus() {
		returnToMenu();
		screen = "mainmenu";
	}

	/**
	 * Releases every sound slot and clears the current sound; releaseSound skips slots that have
	 * no stream.
	 */
	final void initAudio() {
		for (int slot = 0; slot < players.length; slot++) {
			releaseSound(slot);
		}
		currentSound = 0;
	}

	// Gives every loaded player the current volume
	final void initSoundPlayers() {
		for (int slot = 0; slot < players.length; slot++) {
			if (players[slot] != null) {
				setVolume(slot, volume);
			}
		}
	}

	// A match starts with whole poses
	final void prepareMatch() {
		initPoses();
	}

	final void resetClip() {
		buffer.setClip(0, 0, screenWidth, screenHeight);
	}

	// The empty track under the progress bar of MainPRG.drawMessage
	final void drawMatchBackground() {
		buffer.setColor(0, 0, 0);
		drawRoundShape(4, 10, screenHeight - 35, screenWidth - 20, 15, 8, 8);
	}

	/**
	 * Both team picks start on team 1, the four match lengths are 2, 5, 10 and 20 minutes
	 * (durationIndex selects one), the group table is emptied and the four stat colours are packed
	 * as 0xRRGGBB.
	 */
	final void initSettings() {
		teams[0] = 1;
		teams[1] = 1;
		matchLengths[0] = 2;
		matchLengths[1] = 5;
		matchLengths[2] = 10;
		matchLengths[3] = 20;
		resetCupDraw();
		colorYellow = rgb(200, 200, 50);
		colorBlue = rgb(50, 150, 200);
		colorGreen = rgb(50, 200, 50);
		colorRed = rgb(200, 50, 50);
	}

	/**
	 * Sizes the back buffer to the requested size capped by the canvas, centres it, creates
	 * buffer, picks a default font and reseeds the random generator; it also sets the projection
	 * constants and the MIDP anchor values, so it must run before any drawing or projection. A
	 * canvas that reports height 146 is handled as 160. A 240x320 request on a 176x208 canvas
	 * yields a 176x208 buffer at offset 0, 0.
	 */
	final void setScreenSize(int width, int height) {
		screenWidth = width;
		screenHeight = height;
		displayWidth = getWidth();
		displayHeight = getHeight();
		if (displayHeight == 146) {
			displayHeight = 160;
		}
		if (displayWidth <= screenWidth) {
			screenWidth = (short) displayWidth;
		}
		if (displayHeight <= screenHeight) {
			screenHeight = (short) displayHeight;
		}
		// Halving the spare space centres the buffer: a 128-wide buffer on a 176-wide canvas
		// starts at x 24.
		screenOffsetX = displayWidth - screenWidth >> 1;
		screenOffsetY = displayHeight - screenHeight >> 1;
		backBuffer = null;
		backBuffer = Image.createImage(screenWidth, screenHeight);
		buffer = backBuffer.getGraphics();
		setFont(32, 0, 8);
		random.setSeed(System.currentTimeMillis());
		centerX = screenWidth >> 1;
		centerY = screenHeight >> 1;
		clearScreen = true;
		needsFlush = true;
		viewX = 0;
		viewY = 2000;
		viewZ = -1000;
		scaleX = 1000;
		scaleY = 1000;
		depthScale = 70;
		perspective = 8500;
		viewCenterX = -1 + centerX;
		viewCenterY = -5 + centerY;
		anchorTopLeft = 20;
		anchorTopCenter = 17;
		anchorTopRight = 24;
		anchorCenter = 3;
		anchorBottomLeft = 36;
		anchorBottomCenter = 33;
		anchorBottomRight = 40;
	}

	/**
	 * Sets exact key values every 22 or 23 degrees, scaled by 128 (cos 45 = 89, about 0.70 * 128),
	 * then fills the gaps linearly. It must run before cos, sin, pulse or any rotating animation.
	 */
	final void initTrigTables() {
		cosTable[0] = 128;
		cosTable[22] = 117;
		cosTable[45] = 89;
		cosTable[68] = 47;
		cosTable[90] = 0;
		cosTable[112] = -47;
		cosTable[135] = -89;
		cosTable[158] = -117;
		cosTable[180] = -128;
		cosTable[202] = -117;
		cosTable[225] = -89;
		cosTable[248] = -47;
		cosTable[270] = 0;
		cosTable[292] = 47;
		cosTable[315] = 89;
		cosTable[338] = 117;
		cosTable[360] = 128;
		sinTable[0] = 0;
		sinTable[22] = 47;
		sinTable[45] = 89;
		sinTable[68] = 117;
		sinTable[90] = 128;
		sinTable[112] = 117;
		sinTable[135] = 89;
		sinTable[158] = 47;
		sinTable[180] = 0;
		sinTable[202] = -47;
		sinTable[225] = -89;
		sinTable[248] = -117;
		sinTable[270] = -128;
		sinTable[292] = -117;
		sinTable[315] = -89;
		sinTable[338] = -47;
		sinTable[360] = 0;
		interpolateTables(0, 22);
		interpolateTables(22, 45);
		interpolateTables(45, 68);
		interpolateTables(68, 90);
		interpolateTables(90, 112);
		interpolateTables(112, 135);
		interpolateTables(135, 158);
		interpolateTables(158, 180);
		interpolateTables(180, 202);
		interpolateTables(202, 225);
		interpolateTables(225, 248);
		interpolateTables(248, 270);
		interpolateTables(270, 292);
		interpolateTables(292, 315);
		interpolateTables(315, 338);
		interpolateTables(338, 360);
	}

	/**
	 * Reads a text resource line by line into lines from index start, word-wrapping each line to
	 * maxWidth pixels so one source line may fill several entries. When the stored index reaches
	 * lineIndex it stops and returns that entry's fieldIndex-th '#' field (fieldIndex -1 returns
	 * the whole line); otherwise it stores everything and returns "". lineCount ends as the next
	 * free index, or as the matched index. A font must be set first, since widths come from
	 * textWidth.
	 */
	final String loadTextLines(String path, int lineIndex, int fieldIndex, String[] lines, int start, int maxWidth) {
		int line = start;
		beginRead(path);
		while (!endOfFile) {
			String text = readLine();
			if (!endOfFile) {
				String rest = text;
				// Each pass cuts off the longest prefix ending at a space or dot that fits, so
				// rest shrinks until it fits; wrapLine always returns at least one character, so
				// the loop ends.
				while (textWidth(rest) > maxWidth) {
					lines[line] = wrapLine(rest, maxWidth);
					rest = rest.substring(lines[line].length(), rest.length());
					line++;
				}
				lines[line] = rest;
				if (lineIndex == line) {
					closeResource();
					lineCount = line;
					return field(lines[line], fieldIndex, '#');
				}
				line++;
			}
		}
		closeResource();
		lineCount = line;
		return "";
	}

	/**
	 * Restarts pacing from now with no debt and drawing on; call it after any pause so waitFrame
	 * does not read the pause as lag.
	 */
	final void resetFrameTimer() {
		lastFrameTime = System.currentTimeMillis();
		frameDebt = 0L;
		drawEnabled = true;
	}

	/**
	 * Looks up the pressed flag in the array matching the code's sign; code 0 always reads as not
	 * pressed.
	 */
	final boolean isKeyDown(int code) {
		if (code > 0) {
			return positiveKeys[code];
		}
		if (code < 0) {
			return negativeKeys[-code];
		}
		return false;
	}

	/**
	 * Stops, deallocates and closes the slot's player, then closes its stream; only slots that
	 * hold a stream are touched.
	 */
	final void releaseSound(int slot) {
		if (soundStreams[slot] != null) {
			try {
				stopSound(slot);
				if (players[slot] != null) {
					players[slot].deallocate();
					players[slot].close();
				}
				players[slot] = null;
				soundStreams[slot].close();
				soundStreams[slot] = null;
				return;
			} catch (IOException e) {
				return;
			}
		}
	}

	final boolean isLeftPressed() {
		return isKeyDown(-2) | isKeyDown(-12) | isKeyDown(-61) | isKeyDown(2) | isKeyDown(12) | isKeyDown(61) | isKeyDown(boundKeyLeft);
	}

	/**
	 * Reads bytes into a 512-byte line until CR, LF, end of stream (-1) or a 0 byte; the last two
	 * also set endOfFile. It then drops one more byte, the second byte of a CR LF pair in files
	 * with two-byte line ends. The bytes are decoded with the platform's default charset.
	 */
	final String readLine() {
		byte[] line = new byte[512];
		int length = 0;
		char ch = '\0';
		int value = -2;
		while (ch != '\n' && ch != '\r' && value != -1 && value != 0) {
			if (((value = readByte()) == -1) | (value == 0)) {
				endOfFile = true;
			}
			if ((ch = (char) (byte) value) != '\n' && ch != '\r' && value != -1 && value != 0) {
				line[length] = (byte) value;
				length++;
			}
		}
		readByte();
		return new String(line, 0, length);
	}

	/**
	 * Loads name + ".png", lower-cased, into a slot, through the palette path while usePalette is
	 * set; on an IOException the slot keeps its old image. Advances the loading bar when
	 * progressEnabled.
	 */
	public final void loadImage(int index, String name) {
		String path = new StringBuffer().append(name).append(".png").toString();
		try {
			if (!usePalette) {
				images[index] = Image.createImage(path.toLowerCase());
			} else {
				loadPalettedImage(index, path.toLowerCase(), palette);
			}
		} catch (IOException e) {}
		if (progressEnabled) {
			showLoadProgress("");
		}
	}

	final void loadPalettedImage(int index, String path, byte[] colors) {
		images[index] = createPalettedImage(path, colors);
	}

	// Replaces the PLTE chunk of a PNG with the given colours and rewrites the chunk CRC
	final Image createPalettedImage(String path, byte[] colors) {
		// openResource serves only to check that the resource exists before its length is read.
		if (!openResource(path)) {
			return null;
		}
		closeResource();
		int length;
		if ((length = streamLength(path)) == -1) {
			return null;
		}
		DataInputStream stream = new DataInputStream(resourceClass.getResourceAsStream(path));
		byte[] data = new byte[length];
		int matched;
		int paletteSize;
		int pos;
		try {
			stream.readFully(data);
			stream.close();
			matched = 0;
			paletteSize = 0;
			pos = 0;
		} catch (Exception e) {
			try {
				stream.close();
			} catch (Exception closeError) {}
			System.out.println("Error Creating Image1");
			System.out.println(e.getMessage());
			return null;
		}
		// Scans for the four bytes of the chunk type PLTE. At each position the two bytes before
		// it are the low half of the chunk's big-endian length, so on a match paletteSize holds
		// that length / 3 entries. When the last byte matches, the loop's own increment leaves pos
		// on the first palette byte.
		for (; pos < data.length && matched < 4; pos++) {
			matched = 0;
			if (pos > 1) {
				paletteSize = (data[pos - 1] + (data[pos - 2] << 8)) / 3;
			}
			if (data[pos] == 80) {
				matched++;
				pos++;
				if (data[pos] == 76) {
					matched++;
					pos++;
					if (data[pos] == 84) {
						matched++;
						pos++;
						if (data[pos] == 69) {
							matched++;
						}
					}
				}
			}
		}
		int paletteStart = pos;
		if (matched < 4) {
			System.out.println(new StringBuffer().append("Error, file ").append(path).append(" doesn't contain a palette!")
					.toString());
		} else {
			// Overwrites up to paletteSize entries with the given colours, stopping early when
			// colors runs out.
			for (int source = 0; source < colors.length && source / 3 < paletteSize; source += 3) {
				data[pos] = colors[source];
				pos++;
				data[pos] = colors[source + 1];
				pos++;
				data[pos] = colors[source + 2];
				pos++;
			}
		}
		// A PNG chunk CRC covers the 4 type bytes and the data, so it starts at paletteStart - 4
		// and is written big-endian right after the palette data.
		long crc = crc32(data, paletteStart - 4, paletteStart + paletteSize * 3);
		int crcPos = paletteStart + paletteSize * 3;
		data[crcPos] = (byte) (int) ((crc & ~0xffffffL) >> 24);
		data[crcPos + 1] = (byte) (int) ((crc & 0xff0000L) >> 16);
		data[crcPos + 2] = (byte) (int) ((crc & 0xff00L) >> 8);
		data[crcPos + 3] = (byte) (int) (crc & 0xffL);
		Image image;
		try {
			image = Image.createImage(data, 0, length);
		} catch (Exception e) {
			return null;
		}
		System.gc();
		return image;
	}

	/**
	 * Restores the previous clip; popping an empty stack restores entry 0 again.
	 */
	final void popClip() {
		clipDepth--;
		if (clipDepth < 0) {
			clipDepth = 0;
		}
		buffer.setClip(clipStackX[clipDepth], clipStackY[clipDepth], clipStackW[clipDepth], clipStackH[clipDepth]);
	}

	/**
	 * Reads a text palette: two header lines are skipped, the third gives the entry count, then
	 * each line holds red, green and blue separated by spaces. Entries fill palette from index 0;
	 * a non-numeric line stops parsing and keeps what was read. palette holds 32 entries, so the
	 * count must not exceed 32.
	 */
	final void loadPalette(String path) {
		beginRead(path);
		readLine();
		readLine();
		try {
			int count = Integer.parseInt(readLine());
			for (int i = 0; i < count; i++) {
				String entry = readLine();
				int red = Integer.parseInt(field(entry, 1, ' '));
				int green = Integer.parseInt(field(entry, 2, ' '));
				int blue = Integer.parseInt(field(entry, 3, ' '));
				palette[i * 3 + 0] = (byte) red;
				palette[i * 3 + 1] = (byte) green;
				palette[i * 3 + 2] = (byte) blue;
			}
		} catch (NumberFormatException e) {}
		closeResource();
	}

	/**
	 * Replaces the slot with a realized player for the resource in the given MIME type and fetches
	 * its VolumeControl; on failure it prints a message and keeps whatever was already assigned.
	 */
	final void loadSound(int slot, String path, String type) {
		if (soundStreams[slot] != null) {
			releaseSound(slot);
		}
		try {
			soundStreams[slot] = getClass().getResourceAsStream(path.toLowerCase());
			players[slot] = Manager.createPlayer(soundStreams[slot], type);
			players[slot].realize();
			volumeControls[slot] = (VolumeControl) players[slot].getControl("VolumeControl");
			return;
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("NoSound ").append(path).append(" ").append(e.toString())
					.append(" >> ").append(players[slot]).toString());
			return;
		}
	}

	// Reads a .stb table of 8-byte entries: big-endian source x, source y, width, height
	final void loadFrames(int sheet, String name, int firstFrame) {
		inputStream = null;
		int size;
		// resourceSize reads the table once so the buffer can be sized exactly; an empty or
		// missing table leaves the frame tables untouched.
		if ((size = resourceSize(new StringBuffer().append(name.toLowerCase()).append(".stb").toString())) == 0) {
			return;
		}
		readBuffer = null;
		System.gc();
		readBuffer = new byte[size];
		int count = size / 8;
		inputStream = getClass()
				.getResourceAsStream(new StringBuffer().append(name.toLowerCase()).append(".stb").toString());
		try {
			new DataInputStream(inputStream).readFully(readBuffer);
			inputStream.close();
			for (int entry = 0; entry < count; entry++) {
				int high;
				int low;
				// Bytes are signed in Java, so 256 is added to negative ones before combining high
				// << 8 with low. Bytes 00 10 00 20 00 0F 00 1E give source (16, 32), width 15 and
				// height 30.
				if ((high = readBuffer[(entry << 3) + 0]) < 0) {
					high += 256;
				}
				if ((low = readBuffer[(entry << 3) + 1]) < 0) {
					low += 256;
				}
				int srcX = 0 + (high << 8) + low;
				if ((high = readBuffer[(entry << 3) + 2]) < 0) {
					high += 256;
				}
				if ((low = readBuffer[(entry << 3) + 3]) < 0) {
					low += 256;
				}
				int srcY = 0 + (high << 8) + low;
				if ((high = readBuffer[(entry << 3) + 4]) < 0) {
					high += 256;
				}
				if ((low = readBuffer[(entry << 3) + 5]) < 0) {
					low += 256;
				}
				int width = 0 + (high << 8) + low;
				if ((high = readBuffer[(entry << 3) + 6]) < 0) {
					high += 256;
				}
				if ((low = readBuffer[(entry << 3) + 7]) < 0) {
					low += 256;
				}
				int height = 0 + (high << 8) + low;
				// Frame n of this sheet lands at index n + firstFrame, so each sheet needs a first
				// frame far enough from the others' not to overlap within the 256 entries.
				frameSrcX[entry + firstFrame] = srcX;
				frameSrcY[entry + firstFrame] = srcY;
				frameWidths[entry + firstFrame] = width;
				frameHeights[entry + firstFrame] = height;
			}
			sheetFirstFrame[sheet] = firstFrame;
			return;
		} catch (IOException e) {
			inputStream = null;
			return;
		}
	}

	/**
	 * Writes kit colours into fixed palette entries: socks into 2, 3, 5 and 9 at half, two-thirds
	 * and full strength, pants into 11, shirt into 14 at two-thirds and 13 at full, stripe into
	 * 15. Socks rgb(0, 0, 128) give entry 2 = (0, 0, 64) and entry 3 = (0, 0, 85).
	 */
	final void setKitPalette(int shirt, int stripe, int pants, int socks) {
		splitColor(socks);
		setPaletteEntry(2, splitRed * 1 / 2, splitGreen * 1 / 2, splitBlue * 1 / 2);
		setPaletteEntry(3, splitRed * 2 / 3, splitGreen * 2 / 3, splitBlue * 2 / 3);
		setPaletteEntry(5, splitRed * 1 / 1, splitGreen * 1 / 1, splitBlue * 1 / 1);
		setPaletteEntry(9, splitRed * 1 / 1, splitGreen * 1 / 1, splitBlue * 1 / 1);
		splitColor(pants);
		setPaletteEntry(11, splitRed * 1 / 1, splitGreen * 1 / 1, splitBlue * 1 / 1);
		splitColor(shirt);
		setPaletteEntry(14, splitRed * 2 / 3, splitGreen * 2 / 3, splitBlue * 2 / 3);
		setPaletteEntry(13, splitRed * 1 / 1, splitGreen * 1 / 1, splitBlue * 1 / 1);
		splitColor(stripe);
		setPaletteEntry(15, splitRed * 1 / 1, splitGreen * 1 / 1, splitBlue * 1 / 1);
	}

	/**
	 * Remainder in 0..divisor-1 for a positive divisor, unlike %: mod(-30, 360) first computes -30
	 * - 0 = -30, then adds 360 to give 330. Divisor 0 returns 0.
	 */
	final int mod(int value, int divisor) {
		if (divisor == 0) {
			return 0;
		}
		int result;
		if ((result = value - value / divisor * divisor) < 0) {
			result += divisor;
		}
		return result;
	}

	final void setPaletteEntry(int index, int red, int green, int blue) {
		palette[3 * index + 0] = (byte) red;
		palette[3 * index + 1] = (byte) green;
		palette[3 * index + 2] = (byte) blue;
	}

	/**
	 * Time-driven swell: the angle advances one degree every 5 ms, a full turn in 1.8 s. With
	 * absolute, 128 - |cos| stays in 0..128 and rises twice per turn, giving 0..amplitude; without
	 * it, 128 - cos spans 0..256, giving 0..2 * amplitude.
	 */
	final int pulse(int amplitude, boolean absolute) {
		int level;
		if (absolute) {
			level = 128 - abs(cos((int) (System.currentTimeMillis() / 5L % 360L)));
		} else {
			level = 128 - cos((int) (System.currentTimeMillis() / 5L % 360L));
		}
		return level * amplitude / 128;
	}

	/**
	 * Keeps an entity out of the goal frame at either end. The frame spans |posX| from
	 * rinkHalfWidth - goalOffset + goalDepth / 2 up to that plus goalDepth (3125..3375 with the
	 * default sizes), |posY| under creaseRadius (500) and posZ under 700. Two diagonals through
	 * goalX split that box: past exactly one means a side hit, which reverses half of velY and
	 * moves the entity to the side edge; past both pushes it out behind the back edge and past
	 * neither out in front, each reversing half of velX and shifting posY by 128 in the direction
	 * of sign(posY + random(2)).
	 */
	final void collideGoal(int player) {
		if (abs(posX[player]) > rinkHalfWidth - goalOffset + (goalDepth >> 1)
				&& abs(posX[player]) < rinkHalfWidth - goalOffset + goalDepth + (goalDepth >> 1)
				&& ((abs(posY[player]) < creaseRadius) & (posZ[player] < 700))) {
			int goalX = sign(posX[player]) * (rinkHalfWidth - goalOffset + goalDepth);
			// At the positive end posX 3350 and posY 0 lie past both lines (3350 > 3250), so the
			// entity is pushed out to 3375.
			boolean pastFirst = posX[player] > (posY[player] >> 2) + goalX;
			boolean pastSecond = posX[player] > (-posY[player] >> 2) + goalX;
			// At the negative end the tests are inverted when they agree, so past both still means
			// the side farther from the centre.
			if (posX[player] < 0 && pastFirst == pastSecond) {
				pastFirst = !pastFirst;
				pastSecond = !pastSecond;
			}
			if (pastFirst != pastSecond) {
				velY[player] = -(velY[player] >> 1);
				posY[player] = sign(posY[player]) * creaseRadius;
				return;
			}
			if (pastFirst & pastSecond) {
				velX[player] = -(velX[player] >> 1);
				posX[player] = sign(posX[player]) * (rinkHalfWidth - goalOffset + goalDepth + (goalDepth >> 1));
				posY[player] += sign(posY[player] + random(2)) * 128;
				return;
			}
			if (!pastFirst & !pastSecond) {
				velX[player] = -(velX[player] >> 1);
				posX[player] = sign(posX[player]) * (rinkHalfWidth - goalOffset + (goalDepth >> 1));
				posY[player] += sign(posY[player] + random(2)) * 128;
			}
		}
	}

	final boolean isSelectPressed() {
		return isKeyDown(-21) | isKeyDown(-20);
	}

	/**
	 * Opens, creating it if needed, the named store into recordStore; a failure leaves recordStore
	 * as it was.
	 */
	final void openRecord(String name) {
		try {
			recordStore = RecordStore.openRecordStore(name, true);
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Prepares readByte and readLine for a resource: resets the cursor, sizes the file with
	 * resourceSize (which reads it once) and reopens it with a fresh buffer. Returns false, with
	 * no open stream, for a missing or empty file; each successful call is paired with
	 * closeResource.
	 */
	final boolean beginRead(String path) {
		endOfFile = false;
		bytesRead = 0;
		readIndex = 0;
		bufferBase = 0;
		inputStream = null;
		fileSize = resourceSize(path.toLowerCase());
		if (fileSize == 0) {
			return false;
		}
		inputStream = getClass().getResourceAsStream(path.toLowerCase());
		if (inputStream == null) {
			return false;
		}
		readBuffer = null;
		readBuffer = new byte[readBufferSize];
		if (inputStream == null) {
			return false;
		}
		return true;
	}

	/**
	 * Starts a slot looping loops times at level and makes it the current sound. With volume 0 it
	 * stops the current sound and this slot and returns false. Another sound still playing blocks
	 * the request when its priority is higher, and is stopped when it is equal or lower; replaying
	 * the current slot restarts it. Returns false for an empty slot or when the player throws.
	 */
	final boolean playSound(int slot, int channel, int level, int loops) {
		if (players[slot] == null) {
			return false;
		}
		if (volume == 0) {
			if (currentSound != 0 && players[currentSound] != null && isSoundPlaying(currentSound)) {
				stopSound(currentSound);
			}
			stopSound(slot);
			currentSound = 0;
			return false;
		}
		if (currentSound > 0 && currentSound != slot && players[currentSound] != null && isSoundPlaying(currentSound)) {
			if (soundPriorities[currentSound] > soundPriorities[slot]) {
				return false;
			}
			stopSound(currentSound);
			currentSound = 0;
		}
		try {
			if (slot == currentSound && players[slot] != null) {
				stopSound(slot);
			}
			setVolume(slot, level);
			players[slot].setLoopCount(loops);
			players[slot].start();
			currentSound = slot;
			return true;
		} catch (Exception e) {
			currentSound = 0;
			return false;
		}
	}

	/**
	 * True only for the current slot while its player is in the STARTED state (400).
	 */
	final boolean isSoundPlaying(int slot) {
		return (players[slot].getState() == 400) & slot == currentSound;
	}

	/**
	 * Draws a small arrow in the current colour: direction 1 in the ten pixels left of x, any
	 * other value in the ten pixels right of x, each symmetric about row y.
	 */
	final void drawArrow(int direction, int x, int y) {
		if (direction == 1) {
			buffer.drawLine(-10 + x, y - 1, -4 + x, y - 1);
			buffer.drawLine(-10 + x, y, -3 + x, y);
			buffer.drawLine(-10 + x, y + 1, -4 + x, y + 1);
			buffer.drawLine(-5 + x, y - 2, -5 + x, y + 2);
			buffer.drawLine(-6 + x, y - 3, -6 + x, y + 3);
			return;
		}
		buffer.drawLine(3 + x, y - 1, 9 + x, y - 1);
		buffer.drawLine(2 + x, y, 9 + x, y);
		buffer.drawLine(3 + x, y + 1, 9 + x, y + 1);
		buffer.drawLine(4 + x, y - 2, 4 + x, y + 2);
		buffer.drawLine(5 + x, y - 3, 5 + x, y + 3);
	}

	/**
	 * Draws an image slot at an anchor; an empty slot or a bad anchor is caught and logged with
	 * the slot index.
	 */
	final void drawImage(int index, int x, int y, int anchor) {
		if (drawEnabled) {
			try {
				buffer.drawImage(images[index], x, y, anchor);
				return;
			} catch (Exception e) {
				System.out.println(new StringBuffer().append("Bob[").append(index).append("] ").append(e.getMessage())
						.toString());
				return;
			}
		}
	}

	/**
	 * Draws one sprite-sheet frame by clipping to the frame rectangle and drawing the whole sheet
	 * shifted back by the frame's source offset. alignX 1 puts x at the left edge, 0 at the centre
	 * and -1 at the right edge, and alignY does the same for top, middle and bottom. Width 15 with
	 * alignX 0 gives left = x - 8; height 30 with alignY -1 gives top = y - 30. The clip is
	 * restored on every path.
	 */
	final void drawFrame(int image, int frameIndex, int x, int y, int alignX, int alignY) {
		if (drawEnabled) {
			pushClip();
			try {
				int left = x + (alignX - 1) * (frameWidths[frameIndex] + 1 >> 1);
				int top = y + (alignY - 1) * (frameHeights[frameIndex] + 1 >> 1);
				buffer.clipRect(left, top, frameWidths[frameIndex], frameHeights[frameIndex]);
				// Frames starting past the bottom or right edge are skipped.
				if (top > screenHeight) {
					popClip();
					return;
				}
				if (left > screenWidth) {
					popClip();
					return;
				}
				buffer.drawImage(images[image], left - frameSrcX[frameIndex], top - frameSrcY[frameIndex], anchorTopLeft);
			} catch (Exception e) {}
			popClip();
			return;
		}
	}

	/**
	 * Shows the corner status badge for the current statusIcon.
	 */
	final void drawPlayerMarker(int mode, int player, int offsetX, int offsetY) {
		showIndicator(statusIcon);
	}

	/**
	 * Draws a 15x10 flag for a flag id at x, y from filled bars and lines, with an optional grey
	 * drop shadow offset by shadow pixels. Id 0 draws only a white outline and ids without a
	 * branch draw only the shadow. The caller's colour is restored at the end.
	 */
	final void drawFlag(int flag, int x, int y, int shadow) {
		if (!drawEnabled) {
			return;
		}
		int color = buffer.getColor();
		if (shadow != 0) {
			buffer.setColor(100, 100, 100);
			drawShape(2, x + shadow, y + shadow, 15, 10);
		}
		if (flag == 0) {
			buffer.setColor(255, 255, 255);
			drawShape(1, x, y, 14, 9);
		}
		if (flag == 1) {
			buffer.setColor(225, 0, 0);
			drawShape(2, x, y, 15, 10);
			buffer.setColor(230, 230, 230);
			for (int stripe = 0; stripe < 10; stripe += 2) {
				drawShape(0, x, y + stripe, x + 15, y + stripe);
			}
			buffer.setColor(0, 0, 225);
			drawShape(2, x, y, 5, 5);
		} else if (flag == 2) {
			buffer.setColor(0, 190, 0);
			drawShape(2, x, y, 5, 10);
			buffer.setColor(230, 230, 230);
			drawShape(2, x + 5, y, 5, 10);
			buffer.setColor(255, 0, 0);
			drawShape(2, x + 10, y, 5, 10);
		} else if (flag == 8) {
			buffer.setColor(230, 230, 230);
			drawShape(2, x, y, 15, 10);
			buffer.setColor(0, 0, 190);
			drawShape(2, x + 5, y, 2, 10);
			drawShape(2, x, y + 4, 15, 2);
		} else if (flag == 11) {
			buffer.setColor(0, 0, 0);
			drawShape(2, x, y, 15, 3);
			buffer.setColor(190, 0, 0);
			drawShape(2, x, y + 3, 15, 4);
			buffer.setColor(190, 190, 0);
			drawShape(2, x, y + 7, 15, 3);
		} else if (flag == 12) {
			buffer.setColor(50, 50, 190);
			drawShape(2, x, y, 15, 10);
			buffer.setColor(200, 200, 0);
			drawShape(2, x + 5, y, 2, 10);
			drawShape(2, x, y + 4, 15, 2);
		} else if (flag == 13) {
			buffer.setColor(190, 0, 0);
			drawShape(2, x, y, 15, 3);
			buffer.setColor(230, 230, 0);
			drawShape(2, x, y + 3, 15, 4);
			buffer.setColor(190, 0, 0);
			drawShape(2, x, y + 7, 15, 3);
		} else if (flag == 15) {
			buffer.setColor(230, 230, 230);
			drawShape(2, x, y, 15, 3);
			buffer.setColor(54, 125, 171);
			drawShape(2, x, y + 3, 15, 4);
			buffer.setColor(190, 0, 0);
			drawShape(2, x, y + 7, 15, 3);
		} else if (flag == 16) {
			buffer.setColor(0, 0, 190);
			drawShape(2, x, y, 15, 10);
			buffer.setColor(230, 230, 230);
			drawShape(0, x + 1, y, x + 15, y + 9);
			drawShape(0, x + 14, y, x, y + 9);
			buffer.setColor(190, 0, 0);
			drawShape(2, x + 7, y, 2, 10);
			drawShape(2, x, y + 4, 15, 2);
		} else if (flag == 19) {
			buffer.setColor(250, 250, 250);
			drawShape(2, x + 5, y, 5, 10);
			buffer.setColor(190, 0, 0);
			drawShape(2, x, y, 5, 10);
			drawShape(2, x + 10, y, 5, 10);
			drawShape(2, x + 6, y + 3, 3, 3);
			drawShape(0, x + 7, y + 2, x + 7, y + 7);
		} else if (flag == 22) {
			buffer.setColor(0, 0, 230);
			drawShape(2, x, y, 5, 10);
			buffer.setColor(230, 230, 230);
			drawShape(2, x + 5, y, 5, 10);
			buffer.setColor(190, 0, 0);
			drawShape(2, x + 10, y, 5, 10);
		} else if (flag == 24) {
			buffer.setColor(190, 0, 0);
			drawShape(2, x, y, 15, 3);
			buffer.setColor(250, 250, 250);
			drawShape(2, x, y + 3, 15, 4);
			buffer.setColor(0, 0, 190);
			drawShape(2, x, y + 7, 15, 3);
		} else if (flag == 25) {
			buffer.setColor(255, 255, 255);
			drawShape(2, x, y, 15, 5);
			buffer.setColor(190, 0, 0);
			drawShape(2, x, y + 5, 15, 5);
			buffer.setColor(0, 0, 190);
			drawShape(2, x, y + 2, 3, 6);
			drawShape(0, x, y, x + 5, y + 5);
			drawShape(0, x, y + 9, x + 4, y + 5);
			drawShape(0, x, y + 1, x + 4, y + 5);
			drawShape(0, x, y + 8, x + 3, y + 5);
		} else if (flag == 35) {
			buffer.setColor(255, 255, 255);
			drawShape(2, x, y, 15, 3);
			buffer.setColor(29, 29, 177);
			drawShape(2, x, y + 3, 15, 4);
			buffer.setColor(222, 0, 41);
			drawShape(2, x, y + 7, 15, 3);
			buffer.setColor(255, 255, 255);
			drawShape(1, x + 2, y + 2, 4, 5);
			buffer.setColor(222, 0, 41);
			drawShape(1, x + 1, y + 7, 1, 1);
			drawShape(1, x + 6, y + 7, 1, 1);
			buffer.setColor(255, 0, 0);
			drawShape(2, x + 3, y + 3, 3, 2);
		}
		buffer.setColor(color);
	}

	final void drawMessage() {
		if (messageTime > 0) {
			buffer.setColor(10, 10, 100);
			drawText(0, centerX, centerY, messageText, 0);
		}
	}

	/**
	 * Shape dispatcher: type 0 draws a line to the absolute point (width, height), type 1 a
	 * rectangle outline, type 2 a filled rectangle and type 5 a line to (x + width, y + height);
	 * other types draw nothing. drawRink passes end points with type 0.
	 */
	final void drawShape(int type, int x, int y, int width, int height) {
		if (!drawEnabled) {
			return;
		}
		if (type == 0) {
			buffer.drawLine(x, y, width, height);
		}
		if (type == 1) {
			buffer.drawRect(x, y, width, height);
		}
		if (type == 2) {
			buffer.fillRect(x, y, width, height);
		}
		if (type == 5) {
			buffer.drawLine(x, y, x + width, y + height);
		}
	}

	/**
	 * Type 3 outlines and type 4 fills a rounded rectangle; arc sizes of 0 give square corners.
	 */
	final void drawRoundShape(int type, int x, int y, int width, int height, int arcWidth, int arcHeight) {
		if (!drawEnabled) {
			return;
		}
		if (type == 3) {
			buffer.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
		}
		if (type == 4) {
			buffer.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
		}
	}

	/**
	 * Per-tick update and draw of one entity. It maps the action to a pose and animation speed,
	 * with facing and velocity picking the left, right, up or down variant, then projects the
	 * entity and sets visible and onScreen. For entities other than 0 it draws shadows, queues
	 * injury substitutions, keeps them inside the rink, resolves goal hits and draws the selection
	 * ring and pass target. Finally it draws the sprite and advances the animation. Several
	 * branches damp velocity or change the action, so it must run once per tick for each entity.
	 */
	final void drawPlayer(int player, int team) {
		animSpeed = 0;
		if (action[player] == actShoot) {
			if (role[player] == roleGoalie) {
				if (speedX[player] >= speedY[player]) {
					if (facingX[player] >= 0) {
						pose[player] = crouchRightPose;
					} else if (facingX[player] < 0) {
						pose[player] = crouchLeftPose;
					}
				}
			} else if (speedX[player] >= speedY[player]) {
				if (facingX[player] >= 0) {
					pose[player] = runRightPose;
				} else if (facingX[player] < 0) {
					pose[player] = runLeftPose;
				}
			} else if (faceY[player] >= 0) {
				pose[player] = runDownPose;
			} else if (faceY[player] < 0) {
				pose[player] = runUpPose;
			}
			// animSpeed is added to frameTime each call and 256 units advance one frame, so 150
			// turns the frame roughly every second call.
			animSpeed += 150;
		} else if (action[player] == actHold) {
			frame[player] = 0;
			frameTime[player] = 0;
			facingX[player] = sign(aimX[player]);
			faceY[player] = sign(aimY[player]);
			if (faceY[player] < 0) {
				if (facingX[player] > 0) {
					pose[player] = crouchRightPose;
				} else {
					pose[player] = crouchLeftPose;
				}
			}
		} else if (action[player] == stateFall) {
			bounce[player] = 0;
			velZ[player] = 0;
			if (velX[player] >= 0) {
				pose[player] = knockRightPose;
			} else {
				pose[player] = knockLeftPose;
			}
			animSpeed += 200;
		} else if (action[player] == actRush) {
			facingX[player] = teamDirection[team];
			if (facingX[player] > 0) {
				pose[player] = knockRightPose;
			} else {
				pose[player] = knockLeftPose;
			}
			// Below a combined speed of 2000 the entity is put back on the ice and its velocity
			// halved each call; below 200 it returns to idle.
			if (speedX[player] + speedY[player] < 2000) {
				posZ[player] = 0;
				velZ[player] = 0;
				velX[player] = velX[player] >> 1;
				velY[player] = velY[player] >> 1;
				if (speedX[player] + speedY[player] < 200) {
					setAction(player, actIdle);
				}
			}
			animSpeed = 0;
			frame[player] = 0;
			frameTime[player] = 0;
		} else if (action[player] == actCheck) {
			if (speedY[player] >> 1 > speedX[player]) {
				if (velY[player] > 0) {
					pose[player] = moveDownPose;
				} else {
					pose[player] = moveUpPose;
				}
			} else if (velX[player] > 0) {
				pose[player] = moveRightPose;
			} else {
				pose[player] = moveLeftPose;
			}
			if (actionTimer[player] <= 0) {
				setAction(player, actSkate);
			}
			animSpeed = 0;
			frame[player] = 0;
			frameTime[player] = 0;
		} else if (action[player] == actSkate) {
			if (role[player] == roleGoalie) {
				facingX[player] = teamDirection[team];
				if (facingX[player] > 0) {
					pose[player] = guardRightPose;
				} else {
					pose[player] = guardLeftPose;
				}
			} else if ((speedX[player] != 0) | (speedY[player] != 0)) {
				facingX[player] = 0;
				faceY[player] = 0;
				if (speedX[player] > speedY[player]) {
					facingX[player] = sign(dirX[player]);
					if (dirX[player] > 0) {
						pose[player] = moveRightPose;
					} else {
						pose[player] = moveLeftPose;
					}
					// Faster skating animates faster: speedX 1600 gives 300 - 100 = 200 per call.
					animSpeed = 300 - (speedX[player] >> 4);
				} else {
					faceY[player] = sign(dirY[player]);
					if (dirY[player] > 0) {
						pose[player] = moveDownPose;
					} else {
						pose[player] = moveUpPose;
					}
					animSpeed = 200 - (speedX[player] >> 4);
				}
			}
		} else if (action[player] == actDive) {
			if ((speedX[player] != 0) | (speedY[player] != 0)) {
				velX[player] -= velX[player] >> 2;
				velY[player] -= velY[player] >> 2;
				speedX[player] = abs(velX[player]);
				speedY[player] = abs(velY[player]);
				facingX[player] = sign(velX[player]);
				faceY[player] = sign(velY[player]);
				if (speedX[player] > speedY[player]) {
					if (velX[player] > 0) {
						pose[player] = moveRightPose;
					} else {
						pose[player] = moveLeftPose;
					}
					animSpeed = 200 - (speedX[player] >> 4);
				} else {
					if (velY[player] > 0) {
						pose[player] = moveDownPose;
					} else {
						pose[player] = moveUpPose;
					}
					animSpeed = 200 - (speedX[player] >> 4);
					// An injured entity moving up or down gets its own copy of the pose with three
					// frames, so its third frame is used.
					if (injured[player] == 1) {
						pose[player] = copyPose(pose[player], 3);
					}
				}
			} else {
				setAction(player, actIdle);
			}
		} else if (action[player] == actIdle) {
			frame[player] = 0;
			frameTime[player] = 0;
			facingX[player] = 0;
			faceY[player] = 0;
			if (role[player] == roleGoalie) {
				facingX[player] = teamDirection[team];
				if (facingX[player] > 0) {
					pose[player] = guardRightPose;
				} else {
					pose[player] = guardLeftPose;
				}
			} else {
				facingX[player] = sign(aimX[player]);
				if (facingX[player] > 0) {
					pose[player] = standRightPose;
				} else {
					pose[player] = standLeftPose;
				}
			}
		} else if (action[player] == actBrake) {
			velX[player] = 0;
			velY[player] = 0;
			facingX[player] = teamDirection[team];
			faceY[player] = 0;
			if (facingX[player] > 0) {
				pose[player] = faceRightPose;
			} else {
				pose[player] = faceLeftPose;
			}
			animSpeed = 128;
		} else if (action[player] == stateSpecial) {
			pose[player] = specialPose;
			if (speedX[player] + speedY[player] >> 3 != 0) {
				if (speedX[player] > speedY[player]) {
					animSpeed = (speedX[player] >> 3) + 100;
				} else {
					animSpeed = (speedY[player] >> 3) + 100;
				}
			}
		}
		// A pose swap can leave frame beyond the new pose's frames, so it is reset before drawing.
		if (frame[player] > pose[player].frameCount - 1) {
			frame[player] = 0;
		}
		project(posX[player], cameraHeight, posY[player] + rinkCenterZ);
		screenX[player] = projX;
		screenY[player] = projY;
		visible[player] = false;
		onScreen[player] = false;
		// visible allows a 15-pixel margin at the sides and extra room below for tall sprites;
		// onScreen is a tighter box inside the screen.
		if (screenX[player] > -15 && screenX[player] < screenWidth + 15 && screenY[player] > -5
				&& screenY[player] < screenHeight + 25) {
			visible[player] = true;
			if (screenX[player] > -5 && screenX[player] < screenWidth - 5 && screenY[player] > 0
					&& screenY[player] < screenHeight - 10) {
				onScreen[player] = true;
			}
		}
		if (visible[player]) {
			if (player != 0) {
				if (player != 23) {
					buffer.setColor(125, 125, 125);
					drawImage(14, screenX[player] - 5, screenY[player], anchorCenter);
					drawImage(14, screenX[player] + 5, screenY[player], anchorCenter);
				}
				// Injured entity: draws the icon above it and, when its team has no steered
				// entity, fewer than 3 substitutions and none pending, queues one. The first
				// roster index from 6 upward with the same role code, no penalty count and not
				// already swapped becomes the replacement, stored + 1; 11 stays when none fits.
				// Setting candidate to rosterSize ends the search.
				if (injured[player] == 1) {
					drawImage(35, screenX[player], screenY[player] - 35, anchorCenter);
					if (controlledPlayer[team] == -1 && substitution[team][2] < 3 && substitution[team][1] == 0) {
						substitution[team][0] = slot[player];
						substitution[team][1] = 11;
						substitution[team][2]++;
						for (int candidate = 6; candidate < rosterSize; candidate++) {
							if (candidate != player && rosterPenaltyCount[team][candidate] <= 0 && !substituted[team][candidate]
									&& !substituteIn[team][candidate]
									&& playerRoles[team][candidate].compareTo(roleCode[player]) == 0) {
								substitution[team][1] = candidate + 1;
								candidate = rosterSize;
							}
						}
					}
				}
				buffer.setColor(255, 255, 255);
				// Entity 0, the entity being taken off and penalised entities are not clamped; the
				// rest bounce off the rink edges keeping a quarter of their speed, then are tested
				// against the goal.
				if (((player != subOutPlayer) & (penaltyCount[player] == 0)) && player != 0) {
					if (posX[player] > rinkHalfWidth) {
						posX[player] = rinkHalfWidth;
						velX[player] = -(velX[player] >> 2);
					}
					if (posX[player] < -rinkHalfWidth) {
						posX[player] = -rinkHalfWidth;
						velX[player] = -(velX[player] >> 2);
					}
					if (posY[player] > rinkHalfHeight) {
						posY[player] = rinkHalfHeight;
						velY[player] = -(velY[player] >> 2);
					}
					if (posY[player] < -rinkHalfHeight) {
						posY[player] = -rinkHalfHeight;
						velY[player] = -(velY[player] >> 2);
					}
					collideGoal(player);
				}
				boolean marked = false;
				// showAllMarkers also rings every entity of a team that has a steered entity,
				// while entity 0 is on the side opposite that team's attack direction.
				if (controlledPlayer[team] != -1 && showAllMarkers & sign(posX[0]) == -teamDirection[team]) {
					marked = true;
				}
				if ((player == controlledPlayer[team]) | marked) {
					evaluateTackle(player, team);
					// Ring colour: green while holding entity 0, blue when it may grab, red when
					// it may check, yellow otherwise; five outlines one pixel apart make it thick.
					if (possession[0] == player) {
						buffer.setColor(16, 166, 0);
					} else if (canGrab[player]) {
						buffer.setColor(0, 0, 255);
					} else if (canCheck[player]) {
						buffer.setColor(200, 0, 0);
					} else {
						buffer.setColor(237, 207, 3);
					}
					drawRoundShape(3, projX - 15 - (facingX[player] << 3) - 2, projY - 4, 25, 8, 16, 16);
					drawRoundShape(3, projX - 15 - (facingX[player] << 3) - 1, projY - 4, 25, 8, 16, 16);
					drawRoundShape(3, projX - 15 - (facingX[player] << 3), projY - 4, 25, 8, 16, 16);
					drawRoundShape(3, projX - 15 - (facingX[player] << 3) + 1, projY - 4, 25, 8, 16, 16);
					drawRoundShape(3, projX - 15 - (facingX[player] << 3) + 2, projY - 4, 25, 8, 16, 16);
					// While holding entity 0 with a pass target, the target's screen position is
					// refreshed and clamped to the screen edges, so the green pill marks it even
					// off screen; its number is drawn only when it is visible.
					if (possession[0] == player && passTarget[player] != 0) {
						project(posX[passTarget[player]], cameraHeight, posY[passTarget[player]] + rinkCenterZ);
						screenX[passTarget[player]] = projX;
						screenY[passTarget[player]] = projY;
						int labelX = projX;
						int labelY = projY;
						if (labelX > screenWidth) {
							labelX = screenWidth;
						} else if (labelX < 0) {
							labelX = 0;
						}
						if (labelY > screenHeight) {
							labelY = screenHeight;
						} else if (labelY < 0) {
							labelY = 0;
						}
						buffer.setColor(255, 255, 255);
						if (visible[passTarget[player]]) {
							drawText(1, labelX, labelY - 35,
									new StringBuffer().append("").append(number[passTarget[player]]).toString(), 0);
						}
						buffer.setColor(0, 255, 0);
						buffer.fillRoundRect(labelX - 11, labelY - 6, 22, 12, 30, 30);
					}
				}
			}
			if (player == 0) {
				drawImage(14, screenX[player], screenY[player], anchorCenter);
			}
			if (player == 0) {
				drawImage(pose[player].frames[frame[player]], screenX[player],
						screenY[player] + bounce[player] - (posZ[player] >> 5), anchorBottomCenter);
			} else if (role[player] == roleGoalie) {
				pushClip();
				drawFrame(11, pose[player].frames[frame[player]], screenX[player],
						screenY[player] + bounce[player] - (posZ[player] >> 5), 0, -1);
				popClip();
			} else {
				pushClip();
				if (player != 23) {
					drawFrame(spriteImage[player], pose[player].frames[frame[player]], screenX[player],
							screenY[player] + bounce[player] - (posZ[player] >> 5), 0, -1);
				}
				popClip();
			}
			if (role[player] == roleMarker && markerTimer > 0) {
				drawPlayerMarker(1, player, 0, -2);
			}
			// Animation clock: every 256 units of frameTime advance one frame. Passing the last
			// frame restarts the pose and, except for stateSpecial, ends the action by returning
			// to idle, keeping the leftover frameTime only for skating.
			frameTime[player] += animSpeed;
			if (frameTime[player] > 256) {
				frameTime[player] -= 256;
				frame[player]++;
				if (frame[player] > pose[player].frameCount - 1) {
					frame[player] = 0;
					if (action[player] != stateSpecial) {
						bounce[player] = 0;
						frame[player] = 0;
						if (action[player] != actSkate) {
							frameTime[player] = 0;
						}
						action[player] = actIdle;
					}
				}
			}
		}
	}

	/**
	 * Slides a soft-key label up from the bottom edge and down again, on the left for side -1 or
	 * the right for side 1. softLabelSlide rises 6 a frame: without hold it stops at 90 with the
	 * label up; with hold it keeps rising, the label sinks after 140 and drawing stops at 180. It
	 * sets the small system font and boxes the text in fill and border.
	 */
	final void drawSoftLabel(String text, int side, int fill, int border, boolean hold) {
		if (drawEnabled & softLabelSlide < 180) {
			setFont(0, 0, 8);
			if (softLabelSlide < 90 | hold) {
				softLabelSlide += 6;
			}
			fillColor = fill;
			borderColor = border;
			int boxWidth = textWidth(text) + 2;
			int boxHeight = textHeight + 2;
			int slide;
			if ((softLabelSlide < 40) | (softLabelSlide > 140)) {
				slide = softLabelSlide;
			} else {
				slide = 40;
			}
			// At slide 40 the interpolated sin is 79, so a 10-pixel box rises 790 >> 6 = 12 pixels
			// above the bottom edge.
			int top = screenHeight - (sin(slide) * boxHeight >> 6);
			if (side == -1) {
				drawBox(1, top, boxWidth, boxHeight, 8, 8);
				drawText(0, 3, top - 4 + textHeight, text, 1);
			}
			if (side == 1) {
				drawBox(screenWidth - boxWidth - 1, top, boxWidth, boxHeight, 8, 8);
				drawText(0, screenWidth - boxWidth + 1, top - 5 + textHeight, text, 1);
			}
		}
	}

	/**
	 * Draws a scrolling map (slot 1) under a mask (slot 2) centred at x, y, only while the mask is
	 * loaded. The scroll eases toward scrollX and scrollY by a quarter of the gap plus one unit
	 * per call. The map is drawn three times side by side at an offset wrapped by its width so the
	 * seam never shows, clipped to the mask's box intersected with the caller's clip, which is
	 * restored afterwards. marker adds a red dot.
	 */
	final void drawGlobe(int x, int y, int scrollX, int scrollY, boolean marker) {
		if (images[2] != null) {
			globeScrollX += (scrollX - globeScrollX >> 2) + sign(scrollX - globeScrollX);
			globeScrollY += (scrollY - globeScrollY >> 2) + sign(scrollY - globeScrollY);
			// With a map 200 wide and a scroll of 50 the offset is (-50 + 200) % 200 = 150.
			int offset = (-globeScrollX + imageWidth(1)) % imageWidth(1);
			if (drawEnabled) {
				int clipX = buffer.getClipX();
				int clipY = buffer.getClipY();
				int clipWidth = buffer.getClipWidth();
				int clipHeight = buffer.getClipHeight();
				int left = x - (imageWidth(2) >> 1);
				int top = y - (imageHeight(2) >> 1);
				int width = imageWidth(2);
				int height = imageHeight(2);
				if (clipX > left) {
					width -= clipX - left;
					left = clipX;
				}
				if (clipY > top) {
					height -= clipY - top;
					top = clipY;
				}
				if (clipWidth < width) {
					width = clipWidth;
				}
				if (clipHeight < height) {
					height = clipHeight;
				}
				buffer.setClip(left, top, width, height);
				drawImage(1, x + offset + (imageWidth(1) >> 1), y, anchorCenter);
				drawImage(1, x + offset - (imageWidth(1) >> 1), y, anchorCenter);
				drawImage(1, x + offset - (imageWidth(1) >> 1) - imageWidth(1), y, anchorCenter);
				if (images[2] != null) {
					drawImage(2, x, y, anchorCenter);
				}
				if (drawEnabled & marker) {
					buffer.setColor(255, 0, 0);
					drawRoundShape(4, x - 2, y + globeScrollY - 2 - (imageHeight(2) >> 1), 4, 4, 4, 4);
				}
				buffer.setClip(clipX, clipY, clipWidth, clipHeight);
			}
		}
	}

	/**
	 * Packs components as 0xRRGGBB; rgb(50, 150, 200) is 0x3296C8.
	 */
	final int rgb(int red, int green, int blue) {
		return blue + (green << 8) + (red << 8 << 8);
	}

	/**
	 * Scales |nextInt()| into 0..range as range * value / (2^31 - 1). range itself comes out only
	 * for the most extreme nextInt results, so random(2) is almost always 0 or 1.
	 */
	final int random(int range) {
		long max = 2147483647L;
		long value;
		if ((value = random.nextInt()) < 0L) {
			value = -value;
		}
		return (int) (range * value / max);
	}

	/**
	 * Returns the next byte, signed, of the open resource, refilling the buffer once readIndex
	 * passes bytesRead; -1 at end of stream and 0 when the read throws, both of which readLine
	 * takes as the end. With a 1024-byte buffer, after a full first chunk bufferBase is 1024 so
	 * byte 1 sits at 1 - 1024 + 1023 = 0; after a second chunk bufferBase is 2048 and byte 1025 is
	 * again at position 0.
	 */
	final int readByte() {
		readIndex++;
		if (readIndex > bytesRead) {
			int read;
			try {
				if (((read = inputStream.read(readBuffer)) == -1) | (read == 0)) {
					return -1;
				}
			} catch (Exception e) {
				return 0;
			}
			bytesRead += read;
			bufferBase = bytesRead - read + readBufferSize;
		}
		return readBuffer[readIndex - bufferBase + readBufferSize - 1];
	}

	/**
	 * Returns a record of the open store as text, one char per byte, or the literal "null" on any
	 * failure, which loadKeys tests by identity.
	 */
	final String readRecord(int id) {
		String text = "";
		try {
			byte[] record = recordStore.getRecord(id);
			for (int i = 0; i < record.length; i++) {
				text = new StringBuffer().append(text).append((char) record[i]).toString();
			}
			return text;
		} catch (Exception e) {
			return "null";
		}
	}

	/**
	 * team is 1-based; 0 leaves teamRating unchanged.
	 */
	final void updateTeamRating(int team) {
		if (team == 0) {
			return;
		}
		teamRating = teamRatings[team - 1];
	}

	/**
	 * Rates each of the teamCount teams from /data/team, read in order with rosterSize lines per
	 * team: the sum of fields 5, 6 and 7 (attack, stamina and defence in parsePlayer) over the
	 * roster, divided by rosterSize, minus 12. Twenty-one players with 5, 6 and 7 each sum to 378,
	 * and 378 / 21 - 12 = 6, which drawRating shows as stars.
	 */
	final void computeTeamRatings() {
		if (teamCount == 0) {
			return;
		}
		beginRead("/data/team");
		for (int team = 0; team < teamCount; team++) {
			firstStatSum = 0;
			thirdStatSum = 0;
			secondStatSum = 0;
			for (int player = 0; player < rosterSize; player++) {
				String line = readLine();
				firstStatSum += Integer.parseInt(field(line, 5, ','));
				secondStatSum += Integer.parseInt(field(line, 6, ','));
				thirdStatSum += Integer.parseInt(field(line, 7, ','));
				if (progressEnabled) {
					showLoadProgress("");
				}
			}
			teamRatings[team] = (firstStatSum + secondStatSum + thirdStatSum) / rosterSize - 12;
		}
		closeResource();
		System.gc();
	}

	/**
	 * Clears every down code so a held key moves a menu only once; onMenuLeft, onMenuRight and
	 * onMenuUp do the same for their direction.
	 */
	final void onMenuDown() {
		releaseKey(-6);
		releaseKey(-11);
		releaseKey(-60);
		releaseKey(11);
		releaseKey(60);
		releaseKey(boundKeyDown);
	}

	final void releaseKey(int code) {
		if (code >= 0) {
			positiveKeys[code] = false;
			return;
		}
		negativeKeys[-code] = false;
	}

	final void resetInput() {
		for (int i = 0; i < positiveKeys.length; i++) {
			positiveKeys[i] = false;
		}
		for (int i = 0; i < negativeKeys.length; i++) {
			negativeKeys[i] = false;
		}
	}

	final void onMenuLeft() {
		releaseKey(-2);
		releaseKey(-12);
		releaseKey(-61);
		releaseKey(12);
		releaseKey(61);
		releaseKey(boundKeyLeft);
	}

	/**
	 * Clears the confirm codes, KEY_NUM0 (48) and the bound fire key so one press is handled once.
	 */
	final void clearKeys() {
		releaseKey(-5);
		releaseKey(-21);
		releaseKey(-13);
		releaseKey(-32);
		releaseKey(5);
		releaseKey(6);
		releaseKey(13);
		releaseKey(32);
		releaseKey(boundKeyFire);
		releaseKey(48);
		releaseKey(-20);
	}

	final void onMenuRight() {
		releaseKey(-5);
		releaseKey(-13);
		releaseKey(-62);
		releaseKey(13);
		releaseKey(62);
		releaseKey(boundKeyRight);
	}

	final void onMenuUp() {
		releaseKey(-1);
		releaseKey(-10);
		releaseKey(-59);
		releaseKey(10);
		releaseKey(59);
		releaseKey(boundKeyUp);
	}

	final boolean isRightPressed() {
		return isKeyDown(-5) | isKeyDown(-13) | isKeyDown(-62) | isKeyDown(4) | isKeyDown(13) | isKeyDown(62) | isKeyDown(boundKeyRight);
	}

	/**
	 * Saves the current clip; beyond clipStackSize levels the top entry is overwritten, so pushes
	 * and pops must stay balanced.
	 */
	final void pushClip() {
		clipStackX[clipDepth] = buffer.getClipX();
		clipStackY[clipDepth] = buffer.getClipY();
		clipStackW[clipDepth] = buffer.getClipWidth();
		clipStackH[clipDepth] = buffer.getClipHeight();
		clipDepth++;
		if (clipDepth > clipStackSize) {
			clipDepth = clipStackSize;
		}
	}

	/**
	 * Without choose, just loads the given language's strings. With choose, counts the language
	 * files, loads each one's name and flag id, and runs a modal loop that turns a ring of flags
	 * around a scrolling globe until the user confirms; it then frees the globe images, loads the
	 * chosen strings into texts and returns the chosen index. When no language file is found it
	 * returns 0 without loading anything.
	 */
	final int selectLanguage(int language, boolean choose) {
		if (!choose) {
			loadTextLines(new StringBuffer().append("/res/lang0").append(language).append(".txt").toString(), -1, -1, texts, 0, 320);
			return languageIndex;
		}
		boolean done = false;
		boolean found = true;
		languageCount = 1;
		// Counts consecutive files lang01, lang02 and so on until one is missing; languageCount
		// then ends as the number found.
		while (found) {
			if (found = beginRead(new StringBuffer().append("/res/lang0").append(languageCount).append(".txt").toString())) {
				closeResource();
				languageCount++;
			}
		}
		languageCount--;
		if (languageCount < 1) {
			return languageCount;
		}
		int[] languageFlags = new int[languageCount + 1];
		String[] languageNames = new String[languageCount + 1];
		resetFrameTimer();
		drawEnabled = true;
		languageIndex = language;
		if (languageIndex > languageCount) {
			languageIndex = 1;
		}
		for (int lang = 1; lang <= languageCount; lang++) {
			languageNames[lang] = loadTextLines(new StringBuffer().append("/res/lang0").append(lang).append(".txt").toString(), 0, 1, texts, 0, 320);
			languageFlags[lang] = parseIntSafe(loadTextLines(new StringBuffer().append("/res/lang0").append(lang).append(".txt").toString(), 0, 2, texts, 0, 320));
		}
		int angle = 0;
		int wobble = 0;
		loadImage(1, "/pics/planisfero");
		loadImage(2, "/pics/planimask");
		int globeScroll = 0;
		while (!done) {
			int radius = screenWidth;
			int panelTop = screenHeight - (screenHeight >> 2) + 1;
			if (screenHeight < screenWidth) {
				radius = screenHeight;
			}
			animTick++;
			if (animTick > 10) {
				animTick = 0;
			}
			fillColor = rgb(255, 255, 255);
			borderColor = rgb(100, 100, 100);
			drawBox(0, 0, screenWidth - 1, screenHeight - 1, 4, 4);
			globeScroll -= 2;
			drawGlobe(centerX, centerY, globeScroll, 0, false);
			fillColor = rgb(190, 190, 190);
			borderColor = rgb(150, 150, 150);
			drawBox(5, panelTop - 3, screenWidth - 11, screenHeight - (panelTop - 3) - 6, 8, 8);
			// Flags sit evenly around a circle, and target is the angle that brings the selected
			// flag to 90 degrees, below the centre; with 4 languages and index 2 it is 360 * 1 / 4
			// - 90 = 0. angle only counts down, so the ring always turns the same way.
			int target = mod(360 * (languageIndex - 1) / languageCount - 90, 360);
			if (abs(angle - target) > 20) {
				angle -= 10;
			} else if (abs(angle - target) > 10) {
				angle -= 5;
			} else if (abs(angle - target) > 0) {
				angle--;
			}
			if (angle < 0) {
				angle += 360;
			}
			wobble += 30;
			wobble = mod(wobble, 360);
			// The selected flag wobbles on a circle of radius 2 (128 >> 6) turning 30 degrees a
			// frame.
			int wobbleX = cos(wobble) >> 6;
			int wobbleY = sin(wobble) >> 6;
			for (int lang = 1; lang <= languageCount; lang++) {
				int position = mod(-angle + 360 * (lang - 1) / languageCount, 360);
				buffer.setColor(140, 140, 140);
				if (lang == languageIndex) {
					drawFlag(languageFlags[lang], centerX + cos(position) * radius / 300 - 7 + wobbleX,
							centerY + sin(position) * radius / 300 + wobbleY - 3, 3 + (wobbleX >> 1));
				} else {
					drawFlag(languageFlags[lang], centerX + cos(position) * radius / 300 - 7,
							centerY + sin(position) * radius / 300 - 3, 3);
				}
			}
			buffer.setColor(50, 50, 50);
			drawText(0, centerX, panelTop + textHalfHeight, languageNames[languageIndex], 0);
			// Any direction key selects the previous language, wrapping to the last, and the keys
			// are released so one press steps once.
			if (isUpPressed() | isDownPressed() | isLeftPressed() | isRightPressed()) {
				drawEnabled = true;
				onMenuUp();
				onMenuDown();
				onMenuLeft();
				onMenuRight();
				languageIndex--;
				if (languageIndex < 1) {
					languageIndex = languageCount;
				}
			}
			// The select codes or KEY_NUM5 (53) confirm the choice.
			if (isSelectPressed() | isKeyDown(53)) {
				drawEnabled = true;
				clearKeys();
				releaseKey(53);
				done = true;
			}
			drawSoftLabel("Ok", -1, rgb(255, 255, 255), rgb(0, 0, 0), true);
			flush();
			waitFrame(100);
		}
		images[1] = null;
		images[2] = null;
		System.gc();
		loadTextLines(new StringBuffer().append("/res/lang0").append(languageIndex).append(".txt").toString(), -1, -1, texts, 0, 320);
		return languageIndex;
	}

	final void setVolume(int slot, int level) {
		try {
			volumeControls[slot].setLevel(level);
			return;
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("NoVolume ").append(slot).toString());
			return;
		}
	}

	final int sign(int value) {
		if (value > 0) {
			return 1;
		}
		if (value < 0) {
			return -1;
		}
		return 0;
	}

	final int sin(int angle) {
		if (angle > 360) {
			angle %= 360;
		} else if (angle < 0) {
			angle = mod(angle, 360);
		}
		return sinTable[angle];
	}

	/**
	 * Integer square root by Newton's method on value - 1, each step rounded up: for 100 the
	 * guesses run 99, 50, 26, 15, 11, 10, 10 and it returns 10. Negative input returns 0, and 0 to
	 * 2 return 1.
	 */
	static final int sqrt(long value) {
		if (value < 0L) {
			return 0;
		}
		if (value < 3L) {
			return 1;
		}
		long start;
		long root = start = value - 1L;
		for (long previous = 0L; root != previous; previous = root, root = root + start / previous + 1L >> 1) {}
		return (int) root;
	}

	/**
	 * Stops and deallocates the slot's player, first clearing currentSound when it names this
	 * slot; a MediaException is ignored.
	 */
	final void stopSound(int slot) {
		if (players[slot] != null) {
			if (currentSound == slot) {
				currentSound = 0;
			}
			try {
				players[slot].stop();
				players[slot].deallocate();
				return;
			} catch (MediaException e) {
				return;
			}
		}
	}

	final int parseInt(String text) {
		return Integer.parseInt(text);
	}

	/**
	 * Returns the longest prefix of text ending at a space, a dot or the last character whose
	 * width up to that break fits maxWidth; the break character is kept. With no break before the
	 * overflow, lastBreak 0 yields just the first character, so callers always make progress.
	 */
	final String wrapLine(String text, int maxWidth) {
		int lastBreak = 0;
		for (int pos = 0; pos < text.length(); pos++) {
			if ((text.charAt(pos) == ' ') | (text.charAt(pos) == '.') | (pos == text.length() - 1)) {
				if (textWidth(text.substring(0, pos)) > maxWidth) {
					return text.substring(0, lastBreak + 1);
				}
				lastBreak = pos;
			}
		}
		return text;
	}

	// Busy-waits to keep a steady frame time and skips drawing when running behind
	final void waitFrame(int duration) {
		long now;
		long elapsed = (now = System.currentTimeMillis()) - lastFrameTime;
		// With duration 100, a 60 ms frame adds 40 ms of debt, which the busy loop spends; a 150
		// ms frame leaves -50, so the next frame is not drawn. Once more than 8 frames (-800 ms)
		// behind, the debt is written off and drawing resumes.
		frameDebt += duration - elapsed;
		if (frameDebt > 0L) {
			if (drawEnabled) {
				long waited;
				// Spins instead of sleeping, and subtracts the time actually waited so any
				// overshoot carries into the next frame.
				for (waited = 0L; frameDebt - waited > 0L; waited = System.currentTimeMillis() - now) {}
				frameDebt -= waited;
			}
			drawEnabled = true;
		} else {
			drawEnabled = false;
			if (frameDebt < -(duration << 3)) {
				drawEnabled = true;
				frameDebt = 0L;
			}
		}
		lastFrameTime = System.currentTimeMillis();
	}

	final int getFontHeight() {
		return font.getHeight();
	}

	final int textWidth(String text) {
		return font.stringWidth(text);
	}

	/**
	 * Returns -1 for text that is not a number.
	 */
	final int parseIntSafe(String text) {
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Perspective projection into projX and projY, also leaving deltaX, deltaY and projDepth.
	 * Depth is (z - viewZ) * depthScale, clamped at 0, and both axes are divided by (depth >> 3) +
	 * perspective. With the setScreenSize values, x 4000 at z 18000 gives depth 1330000, divisor
	 * 166250 + 8500 = 174750 and projX = 4000000 / 174750 = 22 plus viewCenterX. projY is negated,
	 * so a larger y draws higher, then moved down 50.
	 */
	public final void project(int x, int y, int z) {
		deltaX = x - viewX;
		deltaY = y - viewY;
		projDepth = (z - viewZ) * depthScale;
		if (projDepth < 0) {
			projDepth = 0;
		}
		projX = deltaX * scaleX / ((projDepth >> 3) + perspective) + viewCenterX;
		projY = -(deltaY * scaleY / ((projDepth >> 3) + perspective)) + viewCenterY + 50;
	}

	/**
	 * Draws a rounded badge around image 15 in the lower right and, for state 0, a green dot at
	 * its left or, for state 1, a red dot nearer its middle; other states show only the badge.
	 */
	final void showIndicator(int iconState) {
		buffer.setColor(50, 50, 128);
		buffer.fillRoundRect(screenWidth - 10 - imageWidth(15) - 3, screenHeight - 9 - imageHeight(15), imageWidth(15) + 6, imageHeight(15) + 6, 20, 20);
		buffer.setColor(30, 30, 80);
		buffer.drawRoundRect(screenWidth - 10 - imageWidth(15) - 4, screenHeight - 10 - imageHeight(15), imageWidth(15) + 8, imageHeight(15) + 8, 20, 20);
		buffer.drawRoundRect(screenWidth - 10 - imageWidth(15) - 5, screenHeight - 11 - imageHeight(15), imageWidth(15) + 10, imageHeight(15) + 10, 20, 20);
		drawImage(15, screenWidth - 10, screenHeight - 6, anchorBottomRight);
		switch (iconState) {
			case 0:
				buffer.setColor(0, 255, 0);
				buffer.fillArc(screenWidth - 11 - imageWidth(15) + 3 + 2, screenHeight - 8 - imageHeight(15) + 4 + 2, 7, 8, 0, 360);
				return;
			case 1:
				buffer.setColor(255, 50, 50);
				buffer.fillArc(screenWidth - 11 - imageWidth(15) / 2 + 3 + 2, screenHeight - 8 - imageHeight(15) + 4 + 2, 7, 8, 0, 360);
				break;
			default:
				break;
		}
	}

	final boolean isUpPressed() {
		return isKeyDown(-1) | isKeyDown(-10) | isKeyDown(-59) | isKeyDown(1) | isKeyDown(10) | isKeyDown(59) | isKeyDown(boundKeyUp);
	}

	/**
	 * Pushes the back buffer to the display. After hideNotify the frame timer is restarted so
	 * hidden time is not counted as lag; nothing is repainted while drawing is skipped, and
	 * serviceRepaints waits for paint to finish.
	 */
	final void flush() {
		if (wasHidden) {
			wasHidden = false;
			resetFrameTimer();
		}
		if (!drawEnabled) {
			return;
		}
		needsFlush = true;
		repaint(screenOffsetX, screenOffsetY, screenWidth, screenHeight);
		serviceRepaints();
	}

	/**
	 * Advances and draws the loading bar, capped at progressMax, which must be above 0 since the
	 * bar width divides by it; on a 176-wide screen progress 3 of 12 fills 176 * 3 / 12 - 1 = 43
	 * pixels.
	 */
	final void showLoadProgress(String text) {
		progress++;
		if (progress > progressMax) {
			progress = progressMax;
		}
		buffer.setColor(0);
		drawShape(2, 0, screenHeight - textHeight - 3, screenWidth - 1, textHeight + 2);
		buffer.setColor(250, 10, 10);
		drawShape(2, 0, screenHeight - textHeight - 3, screenWidth * progress / progressMax - 1, textHeight + 2);
		buffer.setColor(255, 255, 255);
		drawShape(1, 0, screenHeight - textHeight - 3, screenWidth - 1, textHeight + 2);
		drawText(1, centerX, screenHeight - textHalfHeight - 1, text, 0);
		flush();
	}

	/**
	 * Modal text viewer: loads the file wrapped to the screen width and scrolls it upward one
	 * pixel a frame, starting five lines above the text. Up and down step a line, and several keys
	 * or reaching the end close it; the screen is wiped and the keys cleared on entry and exit.
	 */
	final void showScrollText(String path, int align) {
		boolean done = false;
		String[] lines = new String[100];
		resetDisplay(1, 0, 0, 0, "");
		resetInput();
		resetFrameTimer();
		loadTextLines(path, -1, -1, lines, 0, screenWidth - 12);
		int firstLine = -5;
		int scroll = 0;
		while (!done) {
			buffer.setColor(0, 0, 0);
			drawShape(2, 0, 0, screenWidth, screenHeight);
			int rowsShown;
			// rowsShown is how many 13-pixel rows fit below the 40 pixels of header and footer, at
			// least 3; smaller screens get a taller clip window.
			boolean tall = (rowsShown = (screenHeight - 40) / 13) > 2;
			if (rowsShown < 3) {
				rowsShown = 3;
			}
			buffer.setColor(255, 255, 255);
			pushClip();
			if (tall) {
				buffer.setClip(1, 22, screenWidth - 1, screenHeight - 38);
			} else {
				buffer.setClip(1, 22, screenWidth - 1, screenHeight - 28);
			}
			int row = 0;
			for (int line = firstLine; line < firstLine + rowsShown + 2; line++) {
				row++;
				if ((line >= 0) & (line < lineCount)) {
					setFont(0, 1, 8);
					if (align == 1) {
						drawText(0, 3, 10 + row * 16 - scroll, lines[line], 1);
					} else {
						drawText(0, centerX, 10 + row * 16 - scroll, lines[line], 0);
					}
				}
			}
			// Every 14 frames the window moves one line, and the view ends once the last lines
			// have scrolled through.
			if (++scroll > 13) {
				scroll = 0;
				firstLine++;
				if (firstLine >= lineCount - rowsShown + 2) {
					done = true;
				}
			}
			popClip();
			if (isDownPressed()) {
				scroll = 13;
				onMenuDown();
				if (firstLine < lineCount - rowsShown) {
					firstLine++;
				}
			}
			if (isUpPressed()) {
				scroll = 0;
				onMenuUp();
				if (firstLine > 0) {
					firstLine--;
				}
			}
			// KEY_POUND (35), KEY_NUM5 (53) and several other codes close the view.
			if (isKeyDown(35) | isKeyDown(53) | isKeyDown(-20) | isKeyDown(-22) | isKeyDown(32) | isKeyDown(-32) | isKeyDown(13)) {
				done = true;
				resetInput();
			}
			buffer.setColor(255, 255, 255);
			setFont(0, 1, 8);
			drawText(1, screenWidth - 2, screenHeight - (textHalfHeight - 1), texts[22], -1);
			flush();
			waitFrame(100);
		}
		resetInput();
		resetDisplay(1, 0, 0, 0, "");
	}

	/**
	 * Fills, then outlines, a box in fillColor and borderColor, rounded when either arc size is
	 * non-zero; the fill starts one pixel in from the left edge.
	 */
	final void drawBox(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		if (!drawEnabled) {
			return;
		}
		if ((arcWidth != 0) | (arcHeight != 0)) {
			buffer.setColor(fillColor);
			drawRoundShape(4, x + 1, y, width - 1, height, arcWidth, arcHeight);
			buffer.setColor(borderColor);
			drawRoundShape(3, x, y, width, height, arcWidth, arcHeight);
			return;
		}
		buffer.setColor(fillColor);
		drawShape(2, x + 1, y, width - 1, height);
		buffer.setColor(borderColor);
		drawRoundShape(3, x, y, width, height, 0, 0);
	}

	/**
	 * kitMode 1..4 sets which sides wear the home kit: 1 both, 2 only side 1, 3 neither, 4 only
	 * side 0; other values keep the previous flags.
	 */
	final void applyKitMode() {
		if (kitMode == 1) {
			homeKit[0] = true;
			homeKit[1] = true;
			return;
		}
		if (kitMode == 2) {
			homeKit[0] = false;
			homeKit[1] = true;
			return;
		}
		if (kitMode == 3) {
			homeKit[0] = false;
			homeKit[1] = false;
			return;
		}
		if (kitMode == 4) {
			homeKit[0] = true;
			homeKit[1] = false;
		}
	}

	/**
	 * 3 points per win and 1 per draw for each team; 2 wins and 1 draw give 7.
	 */
	final void computePoints() {
		for (int i = 0; i < teamCount; i++) {
			points[i] = wins[i] * 3 + draws[i];
		}
	}

	/**
	 * Moves the cup to the next round. Beyond stage 4 it first keeps the winner of each of the
	 * count matches in qualified, a draw going to the first side; scores 1 and 3 in match 2 put
	 * pairings[1][2] into qualified[2]. Stages 4 to 6 then pair qualified neighbours into 4, 2 or
	 * 1 matches, and fillBracket copies the round into the chart. It reads the cupStage field, so
	 * cupStage must already name the round.
	 */
	final void advanceCup(int count) {
		qualifiedCount = count;
		int next = 0;
		if (cupStage > 4) {
			for (int match = 0; match < qualifiedCount; match++) {
				if (matchScores[0][match] < matchScores[1][match]) {
					qualified[next] = pairings[1][match];
				} else {
					qualified[next] = pairings[0][match];
				}
				next++;
			}
		}
		if (cupStage == 4) {
			pairings[0][0] = qualified[0];
			pairings[1][0] = qualified[1];
			pairings[0][1] = qualified[2];
			pairings[1][1] = qualified[3];
			pairings[0][2] = qualified[4];
			pairings[1][2] = qualified[5];
			pairings[0][3] = qualified[6];
			pairings[1][3] = qualified[7];
		} else if (cupStage == 5) {
			pairings[0][0] = qualified[0];
			pairings[1][0] = qualified[1];
			pairings[0][1] = qualified[2];
			pairings[1][1] = qualified[3];
		} else if (cupStage == 6) {
			pairings[0][0] = qualified[0];
			pairings[1][0] = qualified[1];
		}
		fillBracket(cupStage);
	}

	/**
	 * Only while a key is being redefined: red for the row being set, white for the others.
	 */
	final void highlightKeyRow(int row) {
		if (redefiningKey) {
			if (keyRow == row) {
				buffer.setColor(255, 0, 0);
				return;
			}
			buffer.setColor(255, 255, 255);
		}
	}

	/**
	 * Applies kitMode, then picks each side's kit colours for its team; an exception leaves the
	 * colours set so far.
	 */
	final void applyKits() {
		applyKitMode();
		try {
			setTeamKit(0, teams[0]);
			setTeamKit(1, teams[1]);
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * A team is out when it is not among the first qualifiedCount entries of qualified; isChampion
	 * below needs exactly one team left.
	 */
	final boolean isEliminated(int team) {
		for (int i = 0; i < qualifiedCount; i++) {
			if (qualified[i] == team) {
				return false;
			}
		}
		return true;
	}

	final boolean isChampion(int team) {
		if (qualifiedCount == 1 && qualified[0] == team) {
			return true;
		}
		return false;
	}

	/**
	 * Lists the four places of group 1, then of group 2, as the 8 qualified teams.
	 */
	final void collectGroupTeams() {
		int next = 0;
		qualifiedCount = 8;
		for (int row = 0; row < 2; row++) {
			for (int column = 0; column < 4; column++) {
				qualified[next] = groups[column][row];
				next++;
			}
		}
	}

	/**
	 * Builds the pairings for a cup stage: stages 1 to 3 play inside the groups, stage 4 seeds the
	 * knockout chart, and stages 5 to 7 advance the winners through advanceCup, stage 7 also
	 * recording whether the user won.
	 */
	final void setupCupStage(int stage) {
		int column = 0;
		int match = 0;
		// Stages 1 to 3 form a round robin inside each four-team group: places 1v2 and 3v4, then
		// 1v3 and 2v4, then 1v4 and 2v3, so each team meets the others once. Each pass handles one
		// group and fills two match slots.
		while (match < 8) {
			if (stage == 1) {
				advanceCup(8);
				pairings[0][match] = groups[0][column];
				pairings[1][match] = groups[1][column];
				pairings[0][match + 1] = groups[2][column];
				pairings[1][match + 1] = groups[3][column];
			} else if (stage == 2) {
				pairings[0][match] = groups[0][column];
				pairings[1][match] = groups[2][column];
				pairings[0][match + 1] = groups[1][column];
				pairings[1][match + 1] = groups[3][column];
			} else if (stage == 3) {
				pairings[0][match] = groups[0][column];
				pairings[1][match] = groups[3][column];
				pairings[0][match + 1] = groups[1][column];
				pairings[1][match + 1] = groups[2][column];
			}
			match += 2;
			column++;
		}
		// Stage 4 seeds the first knockout round with both groups' places in order and pairs
		// neighbours.
		if (stage == 4) {
			advanceCup(8);
			bracket[0] = groups[0][0];
			bracket[1] = groups[1][0];
			bracket[2] = groups[2][0];
			bracket[3] = groups[3][0];
			bracket[4] = groups[0][1];
			bracket[5] = groups[1][1];
			bracket[6] = groups[2][1];
			bracket[7] = groups[3][1];
			for (int i = 0; i < 8; i++) {
				qualified[i] = bracket[i];
			}
			pairings[0][0] = qualified[0];
			pairings[1][0] = qualified[1];
			pairings[0][1] = qualified[2];
			pairings[1][1] = qualified[3];
			pairings[0][2] = qualified[4];
			pairings[1][2] = qualified[5];
			pairings[0][3] = qualified[6];
			pairings[1][3] = qualified[7];
		}
		if (stage == 5) {
			advanceCup(4);
		}
		if (stage == 6) {
			advanceCup(2);
		}
		if (stage == 7) {
			advanceCup(1);
			wonCup = isChampion(userTeam);
		}
	}

	/**
	 * Draws a left and a right arrow on row y that pulse inward by up to 5 pixels.
	 */
	final void drawSelectionArrows(int y) {
		arrowPulse = pulse(5, true);
		if (drawEnabled) {
			drawArrow(1, screenWidth - arrowPulse, y);
			drawArrow(-1, arrowPulse, y);
		}
	}

	final void clearBackground() {
		if (!drawEnabled) {
			return;
		}
		buffer.setColor(172, 170, 206);
		buffer.fillRect(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Titles the chart by round from qualifiedCount and draws it in four columns: slots 0..7 one
	 * row apart, 8..11 between each pair, 12..13 between each four and 14 at the centre, joined by
	 * connector lines. Rows are rowHeights[0] apart and offsetX scrolls the chart sideways.
	 */
	final void drawBracket(int offsetX) {
		if (qualifiedCount > 4) {
			drawTitle(new StringBuffer().append("1 / ").append(Integer.toString(qualifiedCount >> 1)).append(" ").append(texts[62]).toString());
		} else if (qualifiedCount == 4) {
			drawTitle(texts[63]);
		} else if (qualifiedCount == 2) {
			drawTitle(texts[62]);
		} else if (qualifiedCount == 1) {
			drawTitle(texts[59]);
		}
		buffer.setColor(255, 255, 255);
		for (int slot = 0; slot < 15; slot++) {
			if (slot < 8) {
				drawTeamFlag(bracket[slot], 4 + offsetX, rowHeights[0] * (slot + 2), 0, false, true);
				drawShape(5, 22 + offsetX, rowHeights[0] * (slot + 2) + 5, 14, 0);
				if (slot % 2 == 0) {
					drawShape(5, 37 + offsetX, rowHeights[0] * (slot + 2) + 5, 0, rowHeights[0]);
				}
			}
			if (slot < 12 && slot > 7) {
				int pair = slot - 8;
				drawTeamFlag(bracket[slot], 54 + offsetX, rowHeights[0] * ((pair << 1) + 2) + (rowHeights[0] >> 1), 0, false, true);
				drawShape(5, 50 + offsetX, rowHeights[0] * ((pair << 1) + 2) + (rowHeights[0] >> 1) + 5, -13, 0);
				drawShape(5, 72 + offsetX, rowHeights[0] * ((pair << 1) + 2) + (rowHeights[0] >> 1) + 5, 14, 0);
				if (pair % 2 == 0) {
					drawShape(5, 87 + offsetX, rowHeights[0] * ((pair << 1) + 2) + (rowHeights[0] >> 1) + 5, 0, rowHeights[0] << 1);
				}
			}
			if (slot < 14 && slot > 11) {
				int pair = slot - 12;
				drawTeamFlag(bracket[slot], 104 + offsetX, rowHeights[0] * (pair * 4 + 3) + (rowHeights[0] >> 1), 0, false, true);
				drawShape(5, 100 + offsetX, rowHeights[0] * (pair * 4 + 3) + (rowHeights[0] >> 1) + 5, -13, 0);
				drawShape(5, 122 + offsetX, rowHeights[0] * (pair * 4 + 3) + (rowHeights[0] >> 1) + 5, 14, 0);
				if (pair % 2 == 0) {
					drawShape(5, 137 + offsetX, rowHeights[0] * (pair * 4 + 3) + (rowHeights[0] >> 1) + 5, 0, rowHeights[0] << 2);
				}
			}
			if (slot == 14) {
				drawTeamFlag(bracket[slot], 154 + offsetX, rowHeights[0] * 5 + (rowHeights[0] >> 1), 0, false, true);
				drawShape(5, 150 + offsetX, rowHeights[0] * 5 + (rowHeights[0] >> 1) + 5, -13, 0);
			}
		}
	}

	final void drawDownArrow(int x, int y) {
		buffer.drawLine(x - 4, y - 2, x + 4, y - 2);
		buffer.drawLine(x - 3, y - 1, x + 3, y - 1);
		buffer.drawLine(x - 2, y, x + 2, y);
		buffer.drawLine(x - 1, y + 1, x + 1, y + 1);
		buffer.drawLine(x, y + 2, x, y + 2);
	}

	/**
	 * Draws the team grid, two rows of four. On the pick screen team t sits at column (t - 1) % 4
	 * and row (t - 1) / 4, with a green frame on side 0's pick and a red one on side 1's, the side
	 * still choosing pulsing; elsewhere the cells show the group table, with empty outlines for 0.
	 * On a 176x208 screen the pick cell at column 0, row 0 is at x 27, y 86. The cup cursor frame
	 * pulses while a team or a slot is being chosen and is steady otherwise.
	 */
	final void drawFlagGrid() {
		if (!drawEnabled) {
			return;
		}
		int flag = 1;
		if (screen == "selectflag" | screen == "cup_selectflag" & cupChooseTeam) {
			drawRating(centerX - centerX / 2 + 8, 28, centerX / 9, teamRating);
		}
		for (int row = 0; row < 2; row++) {
			for (int column = 0; column < 4; column++) {
				if (screen == "selectflag") {
					if ((teams[0] - 1) % 4 == column && (teams[0] - 1) / 4 == row && pickingSide > 0) {
						buffer.setColor(0, 230, 0);
						drawShape(1, screenWidth / 5 * (column + 1) - 10, screenHeight / 3 - 10 + screenHeight / 3 * 2 / 5 * (row + 1) - 2, 18, 13);
						drawShape(1, screenWidth / 5 * (column + 1) - 11, screenHeight / 3 - 10 + screenHeight / 3 * 2 / 5 * (row + 1) - 3, 20, 15);
					}
					if ((teams[1] - 1) % 4 == column && (teams[1] - 1) / 4 == row && pickingSide > 1) {
						buffer.setColor(230, 0, 0);
						drawShape(1, screenWidth / 5 * (column + 1) - 10, screenHeight / 3 - 10 + screenHeight / 3 * 2 / 5 * (row + 1) - 2, 18, 13);
						drawShape(1, screenWidth / 5 * (column + 1) - 11, screenHeight / 3 - 10 + screenHeight / 3 * 2 / 5 * (row + 1) - 3, 20, 15);
					}
					if ((teams[pickingSide] - 1) % 4 == column && (teams[pickingSide] - 1) / 4 == row && pickingSide < 2) {
						if (pickingSide == 0) {
							buffer.setColor(0, 230 - abs(cos((int) (System.currentTimeMillis() / 5L % 360L))), 0);
						} else {
							buffer.setColor(230 - abs(cos((int) (System.currentTimeMillis() / 5L % 360L))), 0, 0);
						}
						drawShape(1, screenWidth / 5 * (column + 1) - 10, screenHeight / 3 - 10 + (screenHeight / 3 << 1) / 5 * (row + 1) - 2, 18, 13);
						drawShape(1, screenWidth / 5 * (column + 1) - 11, screenHeight / 3 - 10 + screenHeight / 3 * 2 / 5 * (row + 1) - 3, 20, 15);
					}
					drawTeamFlag(flag, screenWidth / 5 * (column + 1) - 8, screenHeight / 3 - 10 + (screenHeight / 3 << 1) / 5 * (row + 1), 0, false, true);
					flag++;
				} else if (groups[column][row] == 0) {
					buffer.setColor(255, 255, 255);
					drawShape(1, 10 + screenWidth / 5 * (column + 1) - 8, screenHeight / 3 - 10 + screenHeight / 3 * 2 / 5 * (row + 1), 14, 9);
				} else {
					drawTeamFlag(groups[column][row], 10 + screenWidth / 5 * (column + 1) - 8, screenHeight / 3 - 10 + (screenHeight / 3 << 1) / 5 * (row + 1), 0, false,
							true);
				}
			}
		}
		if (cupChooseTeam) {
			buffer.setColor(0, 230 - abs(cos((int) (System.currentTimeMillis() / 5L % 360L))), 0);
			drawShape(1, 8 + screenWidth / 5 * (cupRow + 1) - 8, screenHeight / 3 - 12 + screenHeight / 3 * 2 / 5 * (cupCol + 1), 18, 13);
		}
		if (!cupChooseMode && !cupManualDraw && !cupChooseTeam) {
			buffer.setColor(0, 255, 0);
			drawShape(1, 8 + screenWidth / 5 * (cupRow + 1) - 8, screenHeight / 3 - 12 + screenHeight / 3 * 2 / 5 * (cupCol + 1), 18, 13);
		}
		if (cupManualDraw && cupSlotSelected) {
			buffer.setColor(0, 230 - abs(cos((int) (System.currentTimeMillis() / 5L % 360L))), 0);
			drawShape(1, 8 + screenWidth / 5 * (cupRow + 1) - 8, screenHeight / 3 - 12 + screenHeight / 3 * 2 / 5 * (cupCol + 1), 18, 13);
		}
	}

	final void drawTeamFlags(boolean home, boolean away) {
		if (home) {
			drawTeamFlag(teams[0], 2, 2, 1, true, true);
		}
		if (away) {
			drawTeamFlag(teams[1], screenWidth - 18, 2, 1, true, true);
		}
	}

	/**
	 * Options screen body: the volume row (row 0 gets pulsing arrows, other rows a highlight bar),
	 * then lines naming the bound up, down, left, right and fire keys through getKeyName.
	 */
	final void drawKeyConfig() {
		int rowHeight = screenHeight / 10;
		buffer.setColor(255, 150, 0);
		if (keyRow == 0) {
			drawSelectionArrows(rowHeight * (keyRow + 2) - 2);
		} else {
			drawRoundShape(4, 10, rowHeight * (keyRow + 3) - 2, screenWidth - 20, getFontHeight(), 10, 10);
		}
		buffer.setColor(255, 255, 255);
		setFont(0, 0, 8);
		buffer.setColor(255, 50, 50);
		drawText(1, centerX, rowHeight + 15, texts[12], 0);
		// One dot per 16 volume units, each less green than the last; volume 50 shows 50 >> 4 = 3.
		for (int level = 1; level <= volume >> 4; level++) {
			buffer.setColor(255, 255 - level * 40, 0);
			drawRoundShape(4, (screenWidth >> 3) * 5 + level * 6, (rowHeight << 1) - 2, 5, 5, 10, 10);
		}
		buffer.setColor(255, 255, 0);
		setFont(0, 1, 0);
		drawText(1, centerX, rowHeight * 3 + 2, texts[68], 0);
		buffer.setColor(255, 255, 255);
		setFont(0, 0, 8);
		highlightKeyRow(1);
		drawText(1, centerX, rowHeight * 4 + textHalfHeight,
				new StringBuffer().append(texts[69]).append(" - ").append(getKeyName(boundKeyUp)).toString(), 0);
		highlightKeyRow(2);
		drawText(1, centerX, rowHeight * 5 + textHalfHeight,
				new StringBuffer().append(texts[70]).append(" - ").append(getKeyName(boundKeyDown)).toString(), 0);
		highlightKeyRow(3);
		drawText(1, centerX, rowHeight * 6 + textHalfHeight,
				new StringBuffer().append(texts[71]).append(" - ").append(getKeyName(boundKeyLeft)).toString(), 0);
		highlightKeyRow(4);
		drawText(1, centerX, rowHeight * 7 + textHalfHeight,
				new StringBuffer().append(texts[72]).append(" - ").append(getKeyName(boundKeyRight)).toString(), 0);
		highlightKeyRow(5);
		drawText(1, centerX, rowHeight * 8 + textHalfHeight,
				new StringBuffer().append(texts[73]).append(" - ").append(getKeyName(boundKeyFire)).toString(), 0);
		highlightKeyRow(6);
	}

	/**
	 * The group letter is the character group + 64, so group 1 shows 'A'. Rows follow standings,
	 * so showGroup must sort the group first.
	 */
	final void drawGroupTable(int group, int top) {
		int column = screenWidth >> 3;
		int rowHeight = screenHeight / 10;
		drawTitle(texts[18]);
		setFont(64, 1, 0);
		buffer.setColor(255, 255, 255);
		drawText(1, centerX, screenHeight >> 2, new StringBuffer().append(texts[52]).append(" ").append((char) (group + 64)).toString(), 0);
		buffer.setColor(255, 255, 0);
		drawSelectionArrows(screenHeight >> 2);
		drawText(1, column * 2, top, "W", 0);
		drawText(1, column * 3, top, "N", 0);
		drawText(1, column * 4, top, "L", 0);
		drawText(1, column * 5, top, "GM", 0);
		drawText(1, column * 6, top, "GE", 0);
		drawText(1, column * 7, top, "pt", 0);
		for (int rank = 0; rank < 4; rank++) {
			int team = groups[standings[rank] - 1][group - 1];
			buffer.setColor(255, 255, 255);
			setFont(64, 0, 8);
			drawText(1, column * 2, top + rowHeight * (rank + 1) + 6, Integer.toString(wins[team - 1]), 0);
			drawText(1, column * 3, top + rowHeight * (rank + 1) + 6, Integer.toString(draws[team - 1]), 0);
			drawText(1, column * 4, top + rowHeight * (rank + 1) + 6, Integer.toString(losses[team - 1]), 0);
			drawText(1, column * 5, top + rowHeight * (rank + 1) + 6, Integer.toString(goalsFor[team - 1]), 0);
			drawText(1, column * 6, top + rowHeight * (rank + 1) + 6, Integer.toString(goalsAgainst[team - 1]), 0);
			drawText(1, column * 7, top + rowHeight * (rank + 1) + 6, Integer.toString(points[team - 1]), 0);
			drawTeamFlag(team, 10, top + rowHeight * (rank + 1), 0, false, true);
		}
	}

	/**
	 * Header of the cup draw screen for the current mode: the draw-mode choice with arrows, the
	 * team being chosen, the manual draw candidate with its flag and arrows (or a frame once a
	 * slot is selected), or a fixed prompt when no mode is active.
	 */
	final void drawCupHeader() {
		buffer.setColor(255, 255, 0);
		setFont(0, 1, 0);
		if (cupChooseMode) {
			buffer.setColor(255, 64, 64);
			drawText(1, centerX, screenHeight >> 2, texts[45 + cupDrawMode], 0);
			buffer.setColor(255, 255, 255);
			drawSelectionArrows(screenHeight >> 2);
			return;
		}
		if (cupChooseTeam) {
			buffer.setColor(255, 64, 64);
			drawText(1, centerX, centerY + 34, texts[49], 0);
			buffer.setColor(255, 255, 64);
			setFont(0, 1, 8);
			buffer.setColor(200, 0, 0);
			drawText(1, centerX, (screenHeight >> 1) + 50, texts[groups[cupRow][cupCol]], 0);
			setFont(0, 1, 0);
			return;
		}
		if (cupManualDraw) {
			drawText(1, centerX - 10, screenHeight >> 2, texts[cupCandidate], 0);
			if (!cupSlotSelected) {
				buffer.setColor(255, 230 - abs(cos((int) (System.currentTimeMillis() / 5L % 360L))), 0);
				drawRightArrow(screenWidth - 6, screenHeight >> 2);
				drawLeftArrow(screenWidth - 40, screenHeight >> 2);
			} else {
				buffer.setColor(0, 255, 0);
				drawShape(1, screenWidth - 32, (screenHeight >> 2) - 7, 18, 13);
			}
			drawTeamFlag(cupCandidate, screenWidth - 30, (screenHeight >> 2) - 5, 0, true, true);
			return;
		}
		if (!cupChooseMode && !cupChooseTeam && !cupManualDraw) {
			buffer.setColor(255, 64, 64);
			drawText(1, centerX, screenHeight >> 2, texts[50], 0);
		}
	}

	final void drawLeftArrow(int x, int y) {
		buffer.drawLine(x + 2, y - 4, x + 2, y + 4);
		buffer.drawLine(x + 1, y - 3, x + 1, y + 3);
		buffer.drawLine(x, y - 2, x, y + 2);
		buffer.drawLine(x - 1, y - 1, x - 1, y + 1);
		buffer.drawLine(x - 2, y, x - 2, y);
	}

	/**
	 * Header stripes with image 16 at the top left, image 5 on the main menu only, and a white
	 * rule above the soft-key area.
	 */
	final void drawHeaderBar() {
		if (!drawEnabled) {
			return;
		}
		buffer.setColor(148, 156, 189);
		buffer.fillRect(0, 0, screenWidth, 5);
		buffer.setColor(99, 107, 156);
		buffer.fillRect(0, 5, screenWidth, 14);
		drawImage(16, 0, 0, anchorTopLeft);
		if (screen == "mainmenu") {
			drawImage(5, screenWidth - imageWidth(5) - 1, 10, anchorTopLeft);
		}
		buffer.setColor(255, 255, 255);
		drawShape(0, 0, screenHeight - menuLineHeight - 8, screenWidth, screenHeight - menuLineHeight - 8);
	}

	/**
	 * texts[64] is cut at fixed positions 0..6 and 7..19, so that string needs at least 19
	 * characters; drawLoserScreen and drawMainMenu rely on the same.
	 */
	final void drawWinnerScreen(int team) {
		clearBackground();
		drawHeaderBar();
		buffer.setColor(250, 250, 250);
		setFont(0, 1, 0);
		drawText(1, centerX, 12, texts[64].substring(0, 6), 0);
		buffer.setColor(240, 240, 240);
		setFont(0, 1, 8);
		drawText(1, centerX, 12 + menuLineHeight + 6, texts[64].substring(7, 19).toUpperCase(), 0);
		buffer.setColor(255, 255, 255);
		setFont(0, 1, 16);
		drawText(1, centerX, centerY - 20, texts[team], 0);
		drawTeamFlag(team, centerX - 8, centerY - 5, 1, true, true);
		buffer.setColor(255, 64, 64);
		setFont(0, 1, 8);
		drawText(1, centerX, centerY + 20, texts[57], 0);
		drawSoftKeys(texts[37], "");
	}

	/**
	 * menuLineHeight is raised by 5 for this layout and restored at the end; each row adds 3 more
	 * pixels, which the highlight bar matches with (menuLineHeight + 3) per item.
	 */
	final void drawOptionsMenu(int x, int y) {
		if (!drawEnabled) {
			return;
		}
		menuLineHeight += 5;
		setFont(0, 1, 8);
		int top = y - (4 * menuLineHeight >> 1) + textHalfHeight;
		buffer.setColor(250, 250, 230 - abs(cos((int) (System.currentTimeMillis() / 10L % 360L))));
		drawRoundShape(4, 10, top - 2 + (menuLineHeight * (matchMenuItem - 1) + 3 * (matchMenuItem - 1)), screenWidth - 20, getFontHeight(), 10, 10);
		buffer.setColor(200, 0, 0);
		drawText(1, x, top + textHalfHeight, texts[39], 0);
		drawText(1, x, top + menuLineHeight * 1 + textHalfHeight + 3, texts[35], 0);
		// The third entry reads texts[44] in friendly play or before a cup match starts, and
		// texts[54] while a cup match is running.
		if (friendlyMode | !friendlyMode & !matchRunning) {
			drawText(1, x, top + (menuLineHeight << 1) + textHalfHeight + 6, texts[44], 0);
		} else {
			drawText(1, x, top + (menuLineHeight << 1) + textHalfHeight + 6, texts[54], 0);
		}
		menuLineHeight -= 5;
	}

	/**
	 * Match options on rows an eighth of the screen apart: two friendly-only toggles (texts[33]
	 * when set, texts[34] when not), the match length in minutes, difficulty dots and the kit
	 * sprites in slots 7 and 8; in cup play the team names take the first row. Arrows mark
	 * optionItem, rows 1..4 at row * (item + 1) - 2 and row 5 four pixels lower.
	 */
	final void drawSettings() {
		if (!drawEnabled) {
			return;
		}
		int column = screenWidth >> 3;
		int row = screenHeight >> 3;
		buffer.setColor(200, 0, 0);
		setFont(0, 0, 8);
		if (friendlyMode) {
			drawText(1, column * 5, row * 2, new StringBuffer().append(texts[29]).append(":").toString(), -1);
			drawText(1, column * 5, row * 3, new StringBuffer().append(texts[30]).append(":").toString(), -1);
		}
		drawText(1, column * 5, row * 4, new StringBuffer().append(texts[27]).append(":").toString(), -1);
		drawText(1, column * 5, row * 5, new StringBuffer().append(texts[28]).append(":").toString(), -1);
		drawText(1, centerX, 2 + row * 6, texts[31], 0);
		buffer.setColor(255, 255, 0);
		if (!friendlyMode) {
			buffer.setColor(200, 0, 0);
			drawText(1, screenWidth >> 2, row << 1, texts[teams[0]], 0);
			drawText(1, (screenWidth >> 2) * 3, row << 1, texts[teams[1]], 0);
		} else {
			buffer.setColor(255, 64, 64);
			if (!rulesEnabled) {
				drawText(1, column * 6, row << 1, texts[34], 0);
			} else {
				drawText(1, column * 6, row << 1, texts[33], 0);
			}
		}
		if (friendlyMode) {
			buffer.setColor(255, 64, 64);
			if (!suddenDeath) {
				drawText(1, column * 6, row * 3, texts[34], 0);
			} else {
				drawText(1, column * 6, row * 3, texts[33], 0);
			}
		}
		buffer.setColor(255, 64, 64);
		drawText(1, column * 6, row * 4, new StringBuffer().append(Integer.toString(matchLengths[durationIndex])).append(" m.").toString(), 0);
		for (int level = 1; level <= difficulty; level++) {
			if (friendlyMode) {
				buffer.setColor(255, 255 - level * 40, 0);
			} else {
				buffer.setColor(220, 220, 220);
			}
			drawRoundShape(4, column * 6 - 15 + level * 6 - 3, -4 + row * 5, 5, 5, 10, 10);
		}
		buffer.setColor(255, 64, 64);
		drawImage(7, screenWidth / 6 + 4, 2 + row * 6, anchorCenter);
		drawImage(8, screenWidth / 6 * 5 - 4, 2 + row * 6, anchorCenter);
		buffer.setColor(255, 255, 80);
		if (optionItem < 5) {
			drawSelectionArrows(-2 + row * (optionItem + 1));
			return;
		}
		if (optionItem == 5) {
			drawSelectionArrows(2 + row * (optionItem + 1));
		}
	}

	/**
	 * Lists visibleRows roster entries from listTop, 18 pixels apart around centerY, with arrows
	 * when more entries lie above or below. Each row shows a coloured badge for role codes G, D, L
	 * and C, an injury icon, the number and the name; the name's colour marks warnings, penalties,
	 * players taken off and players brought on, the later tests winning.
	 */
	final void drawRoster() {
		if (!drawEnabled) {
			return;
		}
		buffer.setColor(255, 230 - abs(cos((int) ((System.currentTimeMillis() >> 3) % 360L))), 0);
		setFont(64, 0, 8);
		if (listTop > 0) {
			drawUpArrow(centerX, centerY - 18);
		}
		if (listTop + visibleRows < rosterSize) {
			drawDownArrow(centerX, centerY + 18 * visibleRows - 3);
		}
		updateTeamSide();
		for (int index = listTop; index < visibleRows + listTop; index++) {
			drawRosterHighlight(index, 18, userIsHome);
			buffer.setClip(0, 0, screenWidth, screenHeight - 20);
			if (playerRoles[humanTeam][index].compareTo("G") == 0) {
				buffer.setColor(colorYellow);
				drawRoundShape(4, screenWidth - 21, centerY + 18 * (index - listTop) - 6, 19, 12, 10, 10);
				buffer.setColor(255, 255, 255);
				drawText(1, screenWidth - 11, 1 + centerY + 18 * (index - listTop), texts[40], 0);
			}
			if (playerRoles[humanTeam][index].compareTo("D") == 0) {
				buffer.setColor(colorBlue);
				drawRoundShape(4, screenWidth - 21, centerY + 18 * (index - listTop) - 6, 19, 12, 10, 10);
				buffer.setColor(255, 255, 255);
				drawText(1, screenWidth - 11, 1 + centerY + 18 * (index - listTop), texts[41], 0);
			}
			if (playerRoles[humanTeam][index].compareTo("L") == 0) {
				buffer.setColor(colorGreen);
				drawRoundShape(4, screenWidth - 21, centerY + 18 * (index - listTop) - 6, 19, 12, 10, 10);
				buffer.setColor(255, 255, 255);
				drawText(1, screenWidth - 11, 1 + centerY + 18 * (index - listTop), texts[42], 0);
			}
			if (playerRoles[humanTeam][index].compareTo("C") == 0) {
				buffer.setColor(colorRed);
				drawRoundShape(4, screenWidth - 21, centerY + 18 * (index - listTop) - 6, 19, 12, 10, 10);
				buffer.setColor(255, 255, 255);
				drawText(1, screenWidth - 11, 1 + centerY + 18 * (index - listTop), texts[43], 0);
			}
			if (rosterInjury[humanTeam][index] > 0) {
				drawImage(35, screenWidth - 45, centerY + 18 * (index - listTop) - 6, anchorTopCenter);
			}
			buffer.setColor(255, 255, 255);
			drawText(1, 4, 1 + centerY + 18 * (index - listTop), Integer.toString(rosterNumber[humanTeam][index]), 1);
			if (warnings[humanTeam][index] > 0) {
				buffer.setColor(255, 255, 0);
			}
			if (rosterPenaltyCount[humanTeam][index] > 0) {
				buffer.setColor(255, 0, 0);
			}
			if (substituted[humanTeam][index]) {
				buffer.setColor(100, 100, 100);
			}
			if (substituteIn[humanTeam][index]) {
				buffer.setColor(9, 200, 255);
			}
			buffer.setClip(0, 0, screenWidth - 26, screenHeight);
			drawText(1, textWidth(Integer.toString(rosterNumber[humanTeam][index])) + 8, 1 + centerY + 18 * (index - listTop), rosterName[humanTeam][index], 1);
			buffer.setClip(0, 0, screenWidth, screenHeight);
		}
	}

	/**
	 * Three bars for the entry picked at formationStep: attack, stamina and defence, each value
	 * times (scale - 1) pixels over a grey track of 9 units; the first bar is yellow for a goalie
	 * and blue otherwise.
	 */
	final void drawPlayerStats(int x, int y, int scale) {
		scale--;
		buffer.setColor(70, 70, 70);
		drawRoundShape(4, x, y, 9 * scale, 3, 0, 0);
		drawRoundShape(4, x, y + 6, 9 * scale, 3, 0, 0);
		drawRoundShape(4, x, y + 12, 9 * scale, 3, 0, 0);
		updateTeamSide();
		if (playerRoles[humanTeam][formationPick[formationStep]].compareTo("G") == 0) {
			buffer.setColor(colorYellow);
		} else {
			buffer.setColor(colorBlue);
		}
		drawRoundShape(4, x, y, rosterAttack[humanTeam][formationPick[formationStep]] * scale, 3, 0, 0);
		buffer.setColor(colorGreen);
		drawRoundShape(4, x, y + 6, rosterStamina[humanTeam][formationPick[formationStep]] * scale, 3, 0, 0);
		buffer.setColor(colorRed);
		drawRoundShape(4, x, y + 12, rosterDefense[humanTeam][formationPick[formationStep]] * scale, 3, 0, 0);
	}

	/**
	 * Draws stars asterisks inside a double outline; drawText receives anchorTopLeft (20) as its
	 * align, which it does not map, so the stars use anchor 0.
	 */
	final void drawRating(int x, int y, int scale, int stars) {
		scale--;
		updateTeamSide();
		setFont(0, 0, 8);
		buffer.setColor(250, 250, 250);
		drawRoundShape(3, x, y - 2, 9 * scale, getFontHeight() + 2 + 8 >> 1, 8, 8);
		drawRoundShape(3, x - 1, y - 3, 9 * scale + 2, getFontHeight() + 2 + 2 + 8 >> 1, 8, 8);
		buffer.setColor(255, 64, 64);
		starIndex = 0;
		while (starIndex < stars) {
			drawText(1, x + (2 + starIndex * textWidth("*")), y + 10, "*", anchorTopLeft);
			starIndex++;
		}
	}

	final void drawMatchPreview(int teamA, int teamB, int scoreA, int scoreB) {
		clearBackground();
		drawHeaderBar();
		drawTeamFlag(teamA, (screenWidth >> 2) - 8, centerY - 5, 0, true, true);
		drawTeamFlag(teamB, (screenWidth >> 2) * 3 - 8, centerY - 5, 0, true, true);
		buffer.setColor(255, 255, 255);
		setFont(0, 0, 8);
		drawText(1, screenWidth >> 2, centerY - 20, texts[teamA], 0);
		drawText(1, (screenWidth >> 2) * 3, centerY - 20, texts[teamB], 0);
		buffer.setColor(255, 64, 64);
		setFont(0, 1, 16);
		drawText(1, screenWidth >> 2, centerY + 20, Integer.toString(scoreA), 0);
		drawText(1, (screenWidth >> 2) * 3, centerY + 20, Integer.toString(scoreB), 0);
		setFont(0, 0, 8);
	}

	final void drawRightArrow(int x, int y) {
		buffer.drawLine(x - 2, y - 4, x - 2, y + 4);
		buffer.drawLine(x - 1, y - 3, x - 1, y + 3);
		buffer.drawLine(x, y - 2, x, y + 2);
		buffer.drawLine(x + 1, y - 1, x + 1, y + 1);
		buffer.drawLine(x + 2, y, x + 2, y);
	}

	/**
	 * Draws the left and right soft-key labels, skipping empty ones; while confirmExit is set,
	 * texts[50] and texts[22] replace them.
	 */
	final void drawSoftKeys(String left, String right) {
		if (!drawEnabled) {
			return;
		}
		buffer.setColor(0, 0, 0);
		setFont(0, 0, 8);
		if (!confirmExit) {
			if (left.compareTo("") != 0) {
				drawText(1, 2, screenHeight - textHalfHeight + 3, left, 1);
			}
			if (right.compareTo("") != 0) {
				drawText(1, screenWidth - 2, screenHeight - textHalfHeight + 3, right, -1);
			}
			return;
		}
		drawText(1, 2, screenHeight - textHalfHeight + 3, texts[50], 1);
		drawText(1, screenWidth - 2, screenHeight - textHalfHeight + 3, texts[22], -1);
	}

	/**
	 * While picking a formation: at step 0 the entry being picked pulses red and, on the player
	 * edit screen once confirmed, green over it; at step 1 the first pick stays red and the second
	 * pulses green.
	 */
	final void drawRosterHighlight(int index, int rowHeight, boolean home) {
		if (formationPicking) {
			if (formationStep == 0) {
				if (formationPick[formationStep] == index) {
					buffer.setColor(230 - abs(cos((int) (System.currentTimeMillis() / 10L % 360L))), 0, 0);
					if (home) {
						drawRoundShape(4, 1, centerY + rowHeight * (index - listTop) - 6, screenWidth - 24, 12, 10, 10);
					} else {
						drawRoundShape(4, 1, centerY + rowHeight * (index - listTop) - 6, screenWidth - 24, 12, 10, 10);
					}
					if (pickConfirmed && screen == "playeredit") {
						buffer.setColor(0, 230 - abs(cos((int) (System.currentTimeMillis() / 10L % 360L))), 0);
						if (home) {
							drawRoundShape(4, 1, centerY + rowHeight * (index - listTop) - 6, screenWidth - 24, 12, 10, 10);
						} else {
							drawRoundShape(4, 1, centerY + rowHeight * (index - listTop) - 6, screenWidth - 24, 12, 10, 10);
						}
					}
				}
				return;
			}
			if (formationStep == 1) {
				if (formationPick[0] == index) {
					buffer.setColor(255, 0, 0);
					if (home) {
						drawRoundShape(4, 1, centerY + rowHeight * (index - listTop) - 6, screenWidth - 24, 12, 10, 10);
					} else {
						drawRoundShape(4, 1, centerY + rowHeight * (index - listTop) - 6, screenWidth - 24, 12, 10, 10);
					}
				}
				if (formationPick[formationStep] == index) {
					buffer.setColor(0, 230 - abs(cos((int) (System.currentTimeMillis() / 10L % 360L))), 0);
					if (home) {
						drawRoundShape(4, 1, centerY + rowHeight * (index - listTop) - 6, screenWidth - 24, 12, 10, 10);
						return;
					}
					drawRoundShape(4, 1, centerY + rowHeight * (index - listTop) - 6, screenWidth - 24, 12, 10, 10);
				}
			}
		}
	}

	/**
	 * Shows which side is the user's: texts[25] and texts[26] swap places with humanTeam, so with
	 * humanTeam 1 texts[26] is on the left. Side 1's team name appears only once side 1 is
	 * picking.
	 */
	final void drawSideLabels() {
		setFont(0, 1, 8);
		buffer.setColor(255, 255, 255);
		updateTeamSide();
		drawText(1, 2, screenHeight / 2 + 10 + (menuLineHeight + 2) + textHalfHeight, texts[25 + humanTeam], 1);
		drawText(1, screenWidth - 2, screenHeight / 2 + 10 + (menuLineHeight + 2) + textHalfHeight, texts[26 - humanTeam], -1);
		buffer.setColor(255, 64, 64);
		drawText(1, 2, screenHeight / 2 + 10 + (menuLineHeight + 4) + (getFontHeight() + textHalfHeight), texts[teams[0]], 1);
		if (pickingSide > 0) {
			drawText(1, screenWidth - 2, screenHeight / 2 + 10 + (menuLineHeight + 4) + (getFontHeight() + textHalfHeight), texts[teams[1]], -1);
		}
	}

	final void drawTitle(String title) {
		if (!drawEnabled) {
			return;
		}
		buffer.setColor(255, 255, 255);
		setFont(0, 1, 0);
		if ((screen == "winnercup") | (screen == "losercup")) {
			drawText(1, centerX + 6, menuLineHeight / 2 + 14, title, 0);
			return;
		}
		drawText(1, centerX + 12, menuLineHeight / 2 + 9, title, 0);
	}

	/**
	 * Applies the kits, then builds the two palette-tinted player sheets in slots 7 and 8 from
	 * each side's colours.
	 */
	final void applyRinkStyle() {
		applyKits();
		loadKitSprite(7, shirtColors[0], stripeColors[0], pantsColors[0], socksColors[0]);
		loadKitSprite(8, shirtColors[1], stripeColors[1], pantsColors[1], socksColors[1]);
	}

	final void drawUpArrow(int x, int y) {
		buffer.drawLine(x - 4, y + 2, x + 4, y + 2);
		buffer.drawLine(x - 3, y + 1, x + 3, y + 1);
		buffer.drawLine(x - 2, y, x + 2, y);
		buffer.drawLine(x - 1, y - 1, x + 1, y - 1);
		buffer.drawLine(x, y - 2, x, y - 2);
	}

	final void drawLoserScreen(int team) {
		clearBackground();
		drawHeaderBar();
		buffer.setColor(250, 250, 250);
		setFont(0, 1, 0);
		drawText(1, centerX, 12, texts[64].substring(0, 6), 0);
		buffer.setColor(240, 240, 240);
		setFont(0, 1, 8);
		drawText(1, centerX, 12 + menuLineHeight + 6, texts[64].substring(7, 19).toUpperCase(), 0);
		buffer.setColor(255, 255, 255);
		setFont(0, 1, 16);
		drawText(1, centerX, centerY - 20, texts[team], 0);
		drawTeamFlag(team, centerX - 8, centerY - 5, 1, true, true);
		buffer.setColor(255, 64, 64);
		setFont(0, 1, 8);
		drawText(1, centerX, centerY + 20, texts[58], 0);
		drawText(1, centerX, centerY + 40, texts[59], 0);
		drawSoftKeys(texts[37], "");
	}

	/**
	 * Copies the user's pairing into teams and sets userIsHome; if the team appears in more than
	 * one of the first qualifiedCount / 2 matches, the last one wins.
	 */
	final void findMatch(int team) {
		for (int match = 0; match < qualifiedCount / 2; match++) {
			if (pairings[0][match] == team || pairings[1][match] == team) {
				teams[0] = pairings[0][match];
				teams[1] = pairings[1][match];
				if (teams[0] == userTeam) {
					userIsHome = true;
				} else {
					userIsHome = false;
				}
			}
		}
	}

	final void drawCupSelect() {
		clearBackground();
		drawHeaderBar();
		drawCupHeader();
		drawFlagGrid();
		drawTitle(texts[18]);
		if (cupChooseMode || cupManualDraw || cupChooseTeam) {
			drawSoftKeys(texts[21], texts[22]);
		}
		if (!cupChooseMode && !cupManualDraw && !cupChooseTeam) {
			drawSoftKeys(texts[33], texts[34]);
		}
	}

	final void drawCupTable() {
		clearBackground();
		drawHeaderBar();
		if (showGroupTable) {
			drawGroupTable(groupIndex, centerY - menuLineHeight);
		} else {
			drawBracket(cupScrollX);
		}
		if (!isEliminated(userTeam)) {
			drawSoftKeys(texts[37], texts[20]);
			return;
		}
		drawSoftKeys(texts[37], texts[20]);
	}

	final void drawFlagSelect() {
		clearBackground();
		drawHeaderBar();
		drawTitle(texts[17]);
		drawFlagGrid();
		drawSideLabels();
		drawSoftKeys(texts[21], texts[22]);
	}

	final void drawFormation() {
		clearBackground();
		drawHeaderBar();
		drawTitle(texts[userTeam]);
		drawTeamFlags(userIsHome, !userIsHome);
		if (formationPicking) {
			drawPlayerStats(2, (screenHeight >> 2) + 6, centerX / 9);
			if (formationStep < 1) {
				drawSoftKeys(texts[38], texts[22]);
			} else {
				drawSoftKeys(texts[37], texts[22]);
			}
		} else {
			drawSoftKeys(texts[21], texts[22]);
		}
		drawRoster();
	}

	final void drawOptions() {
		clearBackground();
		drawHeaderBar();
		drawTitle(texts[65]);
		drawKeyConfig();
		buffer.setColor(255, 255, 255);
		if (keyRow > 0) {
			drawSoftKeys(texts[21], texts[22]);
			return;
		}
		drawSoftKeys("", texts[22]);
	}

	final void drawMatchMenu() {
		clearBackground();
		drawHeaderBar();
		drawTitle(texts[61]);
		drawOptionsMenu(centerX, centerY);
		drawTeamFlags(true, true);
		drawSoftKeys(texts[21], texts[20]);
	}

	final void drawMainMenu() {
		clearBackground();
		drawHeaderBar();
		drawMainMenu(centerX, centerY, 6);
		drawSoftKeys(texts[21], "");
	}

	/**
	 * In cup play difficulty follows the cup stage, never below 2.
	 */
	final void drawMatchOptions() {
		if (!friendlyMode) {
			difficulty = cupStage;
			if (difficulty < 2) {
				difficulty = 2;
			}
		}
		clearBackground();
		drawHeaderBar();
		drawTitle(texts[32]);
		drawSettings();
		drawTeamFlags(true, true);
		drawSoftKeys(texts[37], texts[22]);
	}

	/**
	 * Records that the canvas was hidden so the next flush restarts the frame timer.
	 */
	protected final void hideNotify() {
		wasHidden = true;
	}

	/**
	 * Shows /pics/splash centred on a blue background for one second, then frees it. It also fixes
	 * the list layout for this height: with height 208 and menuLineHeight 9, visibleRows = ((208 -
	 * 18) >> 1) / 12 - 2 = 5, and rowHeights are 1/11, 1/5, 1/3 and 1/2 of the height.
	 */
	final void showSplash() {
		drawEnabled = true;
		loadImage(2, "/pics/splash");
		setFont(64, 0, 8);
		buffer.setColor(98, 136, 199);
		buffer.fillRect(0, 0, screenWidth, screenHeight);
		visibleRows = (screenHeight - (menuLineHeight << 1) >> 1) / 12 - 2;
		rowHeights[0] = screenHeight / 11;
		rowHeights[1] = screenHeight / 5;
		rowHeights[2] = screenHeight / 3;
		rowHeights[3] = screenHeight / 2;
		buffer.drawImage(images[2], centerX, centerY, anchorCenter);
		flush();
		images[2] = null;
		System.gc();
		sleep(1000);
	}

	/**
	 * Marks a key held: codes 0..99 in positiveKeys, -1..-99 in negativeKeys, others ignored; the
	 * game loop polls these flags.
	 */
	protected final void keyPressed(int keyCode) {
		if ((keyCode >= 100) | (keyCode <= -100)) {
			return;
		}
		if (keyCode >= 0) {
			positiveKeys[keyCode] = true;
			return;
		}
		negativeKeys[-keyCode] = true;
	}

	/**
	 * Clears the flag only while releaseClearsKeys is set; otherwise a press stays set until
	 * releaseKey or resetInput.
	 */
	protected final void keyReleased(int keyCode) {
		if ((keyCode >= 100) | (keyCode <= -100)) {
			return;
		}
		if (releaseClearsKeys) {
			if (keyCode >= 0) {
				positiveKeys[keyCode] = false;
				return;
			}
			negativeKeys[-keyCode] = false;
		}
	}

	/**
	 * For index above 0, reads line index (1-based) of /data/groups.dat: eight comma-separated
	 * team numbers, four for each of groups 1 and 2. Otherwise numbers all 16 cells 1..16 in
	 * order.
	 */
	final void drawCup(int index) {
		int value = 1;
		if (index > 0) {
			beginRead("/data/groups.dat");
			for (int line = 1; line < index; line++) {
				readLine();
			}
			String entry = readLine();
			for (int row = 0; row < 2; row++) {
				for (int column = 0; column < 4; column++) {
					groups[column][row] = parseInt(field(entry, value, ','));
					value++;
				}
			}
			closeResource();
			return;
		}
		for (int row = 0; row < 4; row++) {
			for (int column = 0; column < 4; column++) {
				groups[column][row] = value;
				value++;
			}
		}
	}

	/**
	 * Starts from the default bindings, with KEY_NUM0 (48) as the extra key, and overrides each
	 * from records 1..6 of the Keys store: up, down, left, right, fire, extra. A missing first
	 * record keeps the defaults.
	 */
	final void loadKeys() {
		boundKeyUp = keyUp;
		boundKeyDown = keyDown;
		boundKeyLeft = keyLeft;
		boundKeyRight = keyRight;
		boundKeyFire = keyFire;
		boundKeyExtra = 48;
		openRecord("Keys");
		if (readRecord(1) == "null") {
			closeRecord();
			return;
		}
		int code = 0;
		try {
			// Saved values are the key code + 256; a value that fails to parse leaves code at its
			// previous value.
			code = Integer.parseInt(readRecord(1)) - 256;
		} catch (Exception e) {}
		if (code > -255) {
			boundKeyUp = code;
		}
		try {
			code = Integer.parseInt(readRecord(2)) - 256;
		} catch (Exception e) {}
		if (code > -255) {
			boundKeyDown = code;
		}
		try {
			code = Integer.parseInt(readRecord(3)) - 256;
		} catch (Exception e) {}
		if (code > -255) {
			boundKeyLeft = code;
		}
		try {
			code = Integer.parseInt(readRecord(4)) - 256;
		} catch (Exception e) {}
		if (code > -255) {
			boundKeyRight = code;
		}
		try {
			code = Integer.parseInt(readRecord(5)) - 256;
		} catch (Exception e) {}
		if (code > -255) {
			boundKeyFire = code;
		}
		try {
			code = Integer.parseInt(readRecord(6)) - 256;
		} catch (Exception e) {}
		if (code > -255) {
			boundKeyExtra = code;
		}
		closeRecord();
	}

	/**
	 * Reads comma fields 1..7 of a roster line: name, role code, weight, height, attack, stamina
	 * and defence; the number is the roster index + 1, and home chooses side 0, otherwise side 1.
	 */
	final void parsePlayer(int index, String line, boolean home) {
		int side = 1;
		if (home) {
			side = 0;
		}
		rosterNumber[side][index] = index + 1;
		rosterName[side][index] = field(line, 1, ',');
		playerRoles[side][index] = field(line, 2, ',');
		playerWeights[side][index] = parseInt(field(line, 3, ','));
		playerHeights[side][index] = parseInt(field(line, 4, ','));
		rosterAttack[side][index] = parseInt(field(line, 5, ','));
		rosterStamina[side][index] = parseInt(field(line, 6, ','));
		rosterDefense[side][index] = parseInt(field(line, 7, ','));
	}

	/**
	 * Each team takes 21 lines of /data/team in order, so team t starts after (t - 1) * 21 lines;
	 * rosterSize lines are then parsed.
	 */
	final void loadTeam(int team, boolean home) {
		beginRead("/data/team");
		for (int line = 0; line < (team - 1) * 21; line++) {
			readLine();
		}
		for (int index = 0; index < rosterSize; index++) {
			parsePlayer(index, readLine(), home);
		}
		closeResource();
	}

	/**
	 * Tints the player sheet: loads the base palette, writes the kit colours into it and loads
	 * /pics/058 through the palette path into the slot, then turns usePalette off again.
	 */
	final void loadKitSprite(int image, int shirt, int stripe, int pants, int socks) {
		usePalette = true;
		loadPalette("/data/player.pal");
		setKitPalette(shirt, stripe, pants, socks);
		loadImage(image, "/pics/058");
		usePalette = false;
	}

	/**
	 * Picks shirt, stripe, pants and socks colours for teams 1..8, the home or away set chosen by
	 * homeKit[side]; other team numbers leave the side's colours unchanged.
	 */
	final void setTeamKit(int side, int team) {
		if (team == 1) {
			if (homeKit[side]) {
				setKitColors(true, side, rgb(255, 255, 255), rgb(183, 0, 39), rgb(45, 67, 108), rgb(0, 0, 128));
			} else {
				setKitColors(false, side, rgb(183, 0, 39), rgb(0, 0, 128), rgb(255, 255, 255), rgb(0, 0, 128));
			}
		}
		if (team == 2) {
			if (homeKit[side]) {
				setKitColors(true, side, rgb(255, 255, 255), rgb(8, 27, 67), rgb(255, 255, 255), rgb(67, 117, 191));
			} else {
				setKitColors(false, side, rgb(67, 117, 191), rgb(255, 255, 255), rgb(255, 255, 255), rgb(67, 117, 191));
			}
		}
		if (team == 3) {
			if (homeKit[side]) {
				setKitColors(true, side, rgb(32, 32, 32), rgb(227, 182, 31), rgb(32, 32, 32), rgb(64, 64, 64));
			} else {
				setKitColors(true, side, rgb(32, 32, 32), rgb(255, 255, 255), rgb(32, 32, 32), rgb(255, 255, 255));
			}
		}
		if (team == 4) {
			if (homeKit[side]) {
				setKitColors(true, side, rgb(255, 255, 64), rgb(255, 255, 64), rgb(247, 231, 8), rgb(0, 0, 192));
			} else {
				setKitColors(true, side, rgb(50, 50, 128), rgb(0, 0, 192), rgb(247, 231, 8), rgb(255, 255, 64));
			}
		}
		if (team == 5) {
			if (homeKit[side]) {
				setKitColors(true, side, rgb(232, 232, 232), rgb(39, 22, 140), rgb(232, 232, 232), rgb(192, 0, 0));
			} else {
				setKitColors(true, side, rgb(192, 0, 0), rgb(39, 22, 140), rgb(232, 232, 232), rgb(150, 150, 150));
			}
		}
		if (team == 6) {
			if (homeKit[side]) {
				setKitColors(true, side, rgb(255, 0, 8), rgb(54, 42, 37), rgb(255, 0, 8), rgb(150, 0, 0));
			} else {
				setKitColors(true, side, rgb(255, 255, 255), rgb(54, 42, 37), rgb(255, 0, 8), rgb(150, 0, 0));
			}
		}
		if (team == 7) {
			if (homeKit[side]) {
				setKitColors(false, side, rgb(242, 53, 75), rgb(86, 88, 188), rgb(241, 237, 236), rgb(255, 80, 80));
			} else {
				setKitColors(false, side, rgb(241, 237, 236), rgb(86, 88, 188), rgb(242, 53, 75), rgb(255, 80, 80));
			}
		}
		if (team == 8) {
			if (homeKit[side]) {
				setKitColors(false, side, rgb(255, 255, 255), rgb(255, 255, 255), rgb(255, 255, 255), rgb(69, 71, 171));
				return;
			}
			setKitColors(true, side, rgb(0, 0, 128), rgb(69, 71, 171), rgb(0, 0, 128), rgb(69, 71, 171));
		}
	}

	/**
	 * Builds the standard CRC-32 table: each byte value is shifted through 8 rounds, XOR-ing in
	 * the reflected polynomial whenever the low bit is set.
	 */
	private final void buildCrcTable() {
		for (int i = 0; i < 256; i++) {
			long value = i;
			for (int bit = 0; bit < 8; bit++) {
				if ((value & 1L) != 0L) {
					value = 0xedb88320L ^ value >> 1;
				} else {
					value >>= 1;
				}
			}
			crcTable[i] = value;
		}
		crcReady = true;
	}

	/**
	 * Moves the flag cursor over the 2x4 grid of teams 1..8: down and up step by 4 with wrap, left
	 * and right by 1 with wrap, and side 1 steps once more past side 0's team. With side 0 on 5
	 * and side 1 on 1, down gives 5, steps again to 9 and wraps to 1. Each move refreshes
	 * teamRating.
	 */
	final void flagCursorDown() {
		teams[pickingSide] += 4;
		if (teams[pickingSide] > 8) {
			teams[pickingSide] -= 8;
		}
		if (pickingSide == 1 && teams[pickingSide] == teams[pickingSide - 1]) {
			teams[pickingSide] += 4;
		}
		if (teams[pickingSide] > 8) {
			teams[pickingSide] -= 8;
		}
		updateTeamRating(teams[pickingSide]);
	}

	final void flagCursorLeft() {
		teams[pickingSide]--;
		if (teams[pickingSide] < 1) {
			teams[pickingSide] = 8;
		}
		if (pickingSide == 1 && teams[pickingSide] == teams[pickingSide - 1]) {
			teams[pickingSide]--;
		}
		if (teams[pickingSide] < 1) {
			teams[pickingSide] = 8;
		}
		updateTeamRating(teams[pickingSide]);
	}

	final void flagCursorRight() {
		teams[pickingSide]++;
		if (teams[pickingSide] > 8) {
			teams[pickingSide] = 1;
		}
		if (pickingSide == 1 && teams[pickingSide] == teams[pickingSide - 1]) {
			teams[pickingSide]++;
		}
		if (teams[pickingSide] > 8) {
			teams[pickingSide] = 1;
		}
		updateTeamRating(teams[pickingSide]);
	}

	final void flagCursorUp() {
		teams[pickingSide] -= 4;
		if (teams[pickingSide] < 1) {
			teams[pickingSide] += 8;
		}
		if (pickingSide == 1 && teams[pickingSide] == teams[pickingSide - 1]) {
			teams[pickingSide] -= 4;
		}
		if (teams[pickingSide] < 1) {
			teams[pickingSide] += 8;
		}
		updateTeamRating(teams[pickingSide]);
	}

	// Orders the group by points, then by goal difference
	final void showGroup(int group) {
		int[] groupPoints = new int[4];
		int[] goalDifference = new int[4];
		computePoints();
		// standings starts as places 1..4; groupPoints and goalDifference are indexed by place -
		// 1.
		for (int i = 0; i < 4; i++) {
			standings[i] = i + 1;
			groupPoints[i] = points[groups[standings[i] - 1][group - 1] - 1];
			goalDifference[i] = goalsFor[groups[standings[i] - 1][group - 1] - 1] - goalsAgainst[groups[standings[i] - 1][group - 1] - 1];
		}
		// Four bubble passes order places by points, highest first; the second set of passes then
		// swaps equal-points neighbours by goal difference. Points 3, 6, 6, 1 with differences 0,
		// 1, 4, -2 end as places 3, 2, 1, 4.
		for (int pass = 0; pass < 4; pass++) {
			for (int i = 0; i < 3; i++) {
				if (groupPoints[standings[i] - 1] < groupPoints[standings[i + 1] - 1]) {
					int swap = standings[i];
					standings[i] = standings[i + 1];
					standings[i + 1] = swap;
				}
			}
		}
		for (int pass = 0; pass < 4; pass++) {
			for (int i = 0; i < 3; i++) {
				if (groupPoints[standings[i] - 1] == groupPoints[standings[i + 1] - 1]
						&& goalDifference[standings[i] - 1] < goalDifference[standings[i + 1] - 1]) {
					int swap = standings[i];
					standings[i] = standings[i + 1];
					standings[i + 1] = swap;
				}
			}
		}
	}

	/**
	 * Copies the back buffer to the screen at its offset when a new frame is waiting. With
	 * clearScreen set it first blanks the whole canvas and requests one more repaint, so the area
	 * around a smaller buffer is cleared once.
	 */
	protected final void paint(Graphics graphics) {
		if (clearScreen & needsFlush) {
			graphics.setClip(0, 0, getWidth(), getHeight());
			graphics.setColor(0, 0, 0);
			graphics.fillRect(0, 0, getWidth(), getHeight());
			graphics.setColor(255, 255, 255);
			repaint();
			clearScreen = false;
		}
		if (drawEnabled && needsFlush) {
			needsFlush = false;
			graphics.drawImage(backBuffer, screenOffsetX, screenOffsetY, 20);
		}
	}

	/**
	 * If the user is still in the cup, sets up their next match with a zero score and fresh kits,
	 * then resets kitMode to 1; otherwise marks knockedOut.
	 */
	final void advanceCup() {
		if (!isEliminated(userTeam)) {
			findMatch(userTeam);
			matchScore[0] = 0;
			matchScore[1] = 0;
			applyKits();
			kitMode = 1;
			return;
		}
		knockedOut = true;
	}

	/**
	 * Stores one side's four kit colours for applyRinkStyle.
	 */
	final void setKitColors(boolean light, int side, int shirt, int stripe, int pants, int socks) {
		shirtColors[side] = shirt;
		stripeColors[side] = stripe;
		pantsColors[side] = pants;
		socksColors[side] = socks;
	}

	/**
	 * Copies a round's pairings into the chart: stage 4 into slots 0..7 in match order 0, 2, 1, 3,
	 * stage 5 into 8..11 and stage 6 into 12..13 in match order, and stage 7 puts the champion in
	 * slot 14. Other stages write from slot 0 in match order.
	 */
	final void fillBracket(int stage) {
		int slot = 0;
		if (stage == 4) {
			slot = 0;
		}
		if (stage == 5) {
			slot = 8;
		}
		if (stage == 6) {
			slot = 12;
		}
		if (stage == 7) {
			bracket[14] = qualified[0];
			return;
		}
		if (stage == 4) {
			bracket[slot] = pairings[0][0];
			bracket[slot + 1] = pairings[1][0];
			bracket[slot + 2] = pairings[0][2];
			bracket[slot + 3] = pairings[1][2];
			bracket[slot + 4] = pairings[0][1];
			bracket[slot + 5] = pairings[1][1];
			bracket[slot + 6] = pairings[0][3];
			bracket[slot + 7] = pairings[1][3];
			return;
		}
		int match = 0;
		while (match < qualifiedCount / 2) {
			bracket[slot] = pairings[0][match];
			bracket[slot + 1] = pairings[1][match];
			match++;
			slot += 2;
		}
	}

	/**
	 * Maps team 1..8 to flag ids 1, 8, 11, 12, 15, 19, 25 and 35 for drawFlag and returns the id;
	 * other numbers pass through. It draws only when draw is set, and returns 0 without mapping
	 * while drawing is skipped.
	 */
	final int drawTeamFlag(int team, int x, int y, int shadow, boolean highlight, boolean draw) {
		if (!drawEnabled) {
			return 0;
		}
		if (team == 1) {
			team = 1;
		} else if (team == 2) {
			team = 8;
		} else if (team == 3) {
			team = 11;
		} else if (team == 4) {
			team = 12;
		} else if (team == 5) {
			team = 15;
		} else if (team == 6) {
			team = 19;
		} else if (team == 7) {
			team = 25;
		} else if (team == 8) {
			team = 35;
		}
		if (draw) {
			drawFlag(team, x, y, shadow);
		}
		return team;
	}

	/**
	 * Main menu: a pulsing bar behind item mainMenuItem, the two-part title from texts[64] and six
	 * entries, each row menuLineHeight + 5 plus 3 more pixels apart; menuLineHeight is restored at
	 * the end.
	 */
	final void drawMainMenu(int x, int y, int rows) {
		if (!drawEnabled) {
			return;
		}
		menuLineHeight += 5;
		setFont(0, 1, 8);
		int top = y - (rows * menuLineHeight >> 1) + textHalfHeight;
		buffer.setColor(250, 250, 230 - abs(cos((int) (System.currentTimeMillis() / 10L % 360L))));
		drawRoundShape(4, 10, top - 2 + (menuLineHeight * (mainMenuItem - 1) + 3 * (mainMenuItem - 1)), screenWidth - 20, getFontHeight(), 10, 10);
		buffer.setColor(250, 250, 250);
		setFont(0, 1, 0);
		drawText(1, centerX, 12, texts[64].substring(0, 6), 0);
		buffer.setColor(240, 240, 240);
		setFont(0, 1, 8);
		drawText(1, centerX, 12 + menuLineHeight + 6, texts[64].substring(7, 19).toUpperCase(), 0);
		buffer.setColor(200, 0, 0);
		setFont(0, 1, 8);
		drawText(1, centerX, top + textHalfHeight, texts[17], 0);
		drawText(1, centerX, top + menuLineHeight * 1 + textHalfHeight + 3, texts[18], 0);
		drawText(1, centerX, top + menuLineHeight * 2 + textHalfHeight + 6, texts[65], 0);
		drawText(1, centerX, top + menuLineHeight * 3 + textHalfHeight + 9, texts[66], 0);
		drawText(1, centerX, top + menuLineHeight * 4 + textHalfHeight + 12, texts[67], 0);
		drawText(1, centerX, top + menuLineHeight * 5 + textHalfHeight + 15, texts[20], 0);
		menuLineHeight -= 5;
	}

	/**
	 * Simulates a result without playing: for minutes 0..90 (91 rolls) each side scores when
	 * random(91) is 89 or more, about 2 chances in 91, so roughly two goals a side. With decisive,
	 * a draw goes to the side winning a random(90) comparison, ties to side 1. Returns false only
	 * if something throws.
	 */
	final boolean simulateMatch(int teamA, int teamB, int[] goals, boolean decisive) {
		goals[0] = 0;
		goals[1] = 0;
		int minute = 0;
		try {
			for (; minute <= 90; minute++) {
				int chanceA = random(91);
				int chanceB = random(91);
				if (chanceA >= 89) {
					goals[0]++;
				}
				if (chanceB >= 89) {
					goals[1]++;
				}
			}
			if (goals[0] == goals[1] && decisive) {
				if (random(90) > random(90)) {
					goals[0]++;
					return true;
				}
				goals[1]++;
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	final void resetCupDraw() {
		for (int row = 0; row < 4; row++) {
			for (int column = 0; column < 4; column++) {
				groups[column][row] = 0;
			}
		}
	}

	/**
	 * Puts every menu, flag pick, formation and cup selection back to its start, empties the chart
	 * and the group table, and sets qualifiedCount to 8.
	 */
	final void returnToMenu() {
		qualifiedCount = 8;
		knockedOut = false;
		wonCup = false;
		showGroupTable = false;
		teams[0] = 1;
		teams[1] = 1;
		pickingSide = 0;
		matchMenuItem = 1;
		optionItem = 1;
		mainMenuItem = 1;
		userIsHome = true;
		cupManualDraw = false;
		cupSlotSelected = false;
		cupChooseMode = true;
		cupChooseTeam = false;
		rulesEnabled = true;
		suddenDeath = true;
		formationPicking = false;
		pickConfirmed = false;
		cupDrawMode = 1;
		cupRow = 0;
		cupCol = 0;
		cupScrollX = 0;
		formationPick[0] = 0;
		formationPick[1] = 0;
		listTop = 0;
		for (int i = 0; i < 15; i++) {
			bracket[i] = 0;
		}
		resetCupDraw();
	}

	/**
	 * Recreates the Keys store and adds the six codes + 256 in the order loadKeys reads them, so
	 * they get record IDs 1..6 in the fresh store.
	 */
	final void saveKeys() {
		deleteRecord("Keys");
		openRecord("Keys");
		addRecord(Integer.toString(boundKeyUp + 256));
		addRecord(Integer.toString(boundKeyDown + 256));
		addRecord(Integer.toString(boundKeyLeft + 256));
		addRecord(Integer.toString(boundKeyRight + 256));
		addRecord(Integer.toString(boundKeyFire + 256));
		addRecord(Integer.toString(boundKeyExtra + 256));
		closeRecord();
	}

	/**
	 * The first confirmation moves picking to side 1 and preselects team 1, or team 2 when side 0
	 * took team 1. The second applies kits (kitMode goes back to 1 afterwards), sets userTeam from
	 * the user's side, builds the kit sprites and switches to the match options screen.
	 */
	final void confirmFlag() {
		if (pickingSide < 1) {
			pickingSide++;
			if (teams[pickingSide - 1] != 1) {
				teams[pickingSide] = 1;
			} else {
				teams[pickingSide] = 2;
			}
			updateTeamRating(teams[pickingSide]);
			return;
		}
		applyKits();
		optionItem = 1;
		kitMode = 1;
		if (userIsHome) {
			userTeam = teams[0];
		} else {
			userTeam = teams[1];
		}
		applyRinkStyle();
		screen = "matchoption";
	}

	/**
	 * Selects a Font from MIDP face, style and size constants (setFont(0, 1, 8) is system, bold,
	 * small), installs it on buffer and derives textHeight and textHalfHeight, which drawText uses
	 * to centre text on y; buffer must already exist.
	 */
	final void setFont(int face, int style, int size) {
		font = Font.getFont(face, style, size);
		buffer.setFont(font);
		textHeight = getFontHeight();
		textHalfHeight = textHeight >> 1;
	}

	final void sleep(int millis) {
		try {
			Thread.sleep(millis);
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Byte-wise CRC update over data[start..end) from the running value crc, building the table on
	 * the first call.
	 */
	private final long updateCrc(long crc, byte[] data, int start, int end) {
		long value = crc;
		if (!crcReady) {
			buildCrcTable();
		}
		for (int i = start; i < end; i++) {
			value = crcTable[(int) ((value ^ data[i]) & 0xffL)] ^ value >> 8;
		}
		return value;
	}

	/**
	 * Stores a match score for the round and, while qualifiedCount is 16 or more, updates both
	 * teams' win, draw and loss counts and goal tallies, indexed by team number - 1.
	 */
	final void recordResult(int match) {
		matchScores[0][match] = matchScore[0];
		matchScores[1][match] = matchScore[1];
		if (qualifiedCount >= 16) {
			if (matchScore[0] > matchScore[1]) {
				wins[pairings[0][match] - 1]++;
				losses[pairings[1][match] - 1]++;
			} else if (matchScore[0] < matchScore[1]) {
				losses[pairings[0][match] - 1]++;
				wins[pairings[1][match] - 1]++;
			} else if (matchScore[0] == matchScore[1]) {
				draws[pairings[0][match] - 1]++;
				draws[pairings[1][match] - 1]++;
			}
			goalsFor[pairings[0][match] - 1] += matchScore[0];
			goalsFor[pairings[1][match] - 1] += matchScore[1];
			goalsAgainst[pairings[0][match] - 1] += matchScore[1];
			goalsAgainst[pairings[1][match] - 1] += matchScore[0];
		}
	}
}
