/*
 * Runs a hockey game as a MIDlet whose model, drawing and input live in the HockeyCanvas held in
 * state. startApp shows the canvas and starts a thread that runs appLoading. appLoading loads
 * language, splash, menus and music, then repeats tickScreen (draw the current screen, handle
 * keys, sleep) until exit is requested. Menu handlers enter playMatch2, whose frame loop ranks
 * players by puck distance, runs keyboard control or AI per player, moves objects, applies puck,
 * goal and clock rules, then draws. Shared arrays are indexed by object: 0 is the puck, 1–11 and
 * 12–22 the teams, 23 the marker. Index 0 of possession and similar arrays names a holder.
 */
package Hockey;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Keeps the match-flow flags and counters that the per-frame methods below read and write in a
 * fixed order within each frame of playMatch2. Most of them are reset by the constructor,
 * playMatch2, startCupRound or placeKickoff.
 */
public class MainPRG extends MIDlet implements Runnable { Display display;

	/**
	 * Canvas holding all object arrays, texts, images and menu state; it is first assigned in
	 * startApp.
	 */
	HockeyCanvas state;
	
	/**
	 * Absolute value of lastState, copied at the top of every match frame. playMatch2 reads 4 as a
	 * free hit, 5 as a penalty shot and 10 as a centre face-off.
	 */
	int actionType= 	0;
	/**
	 * Stoppage requested during play. updateSkater sets 1 when a check floors the puck holder,
	 * updateBallPhysics turns 1 or 2 into a stoppage while playState is 0, and startCupRound and
	 * placeKickoff clear it.
	 */
	int pendingAction= 0;
	/**
	 * playState is 0 in live play, otherwise a stoppage kind (1, 2, 4, 5 or 20) signed by a team
	 * direction; placeKickoff reads its absolute value. maxTicks is the held-frame count after
	 * which the marker drops the puck, a goalie's hold stops shielding him and auto-charging
	 * starts. flagged is set when a player touches the puck in the current frame. cooldown counts
	 * down only while pendingReset is true.
	 */
	int playState =0; 	int maxTicks=60; 	boolean flagged; 	boolean pendingReset;
	/**
	 * Gates every puck pickup in updateSkater; placeKickoff clears it for kind 2 restarts and sets
	 * it again at the next restart.
	 */
	boolean canMove;
	/**
	 * Ends the pauseMenu loop; set when the match menu resumes a running match and when an on-ice
	 * substitution is chosen.
	 */
	boolean matchFinished;
	/**
	 * ballFree is recomputed each frame and is true only with no goal pending, playState 0 and
	 * lastState 0. lastState is the restart kind in progress, set by placeKickoff and
	 * startCupRound, and it drops to 0 when the puck is played. cooldown counts frames during
	 * which doKick returns at once and the AI waits.
	 */
	boolean ballFree; 	int lastState=0; 	int cooldown=0; 	boolean assistEnabled;
	/**
	 * matchOver makes playMatch2 count endCounter up each frame and leave after 35 frames.
	 * lastKicker is followed by the camera after a goal. restTimer is the extra delay added before
	 * a stoppage restarts. sideIndex flips between 0 and 1 each frame and picks which team also
	 * updates its off-screen players.
	 */
	boolean matchOver=false; 	int lastKicker;	int restTimer;	int sideIndex;
	/**
	 * sortedOrder maps a drawing rank to an object index and is rebuilt by sortDepth. idleFrames
	 * counts frames since the last puck touch.
	 */
	int[] sortedOrder; 	int idleFrames;
	/**
	 * stallFrames counts frames the puck sits in a net before a formation face-off. timeLimit is
	 * the AI reaction threshold set from difficulty and score gap in startCupRound; smaller values
	 * let chase and pass tests pass sooner. goalieSlot is the highest active slot up to 6, found
	 * in startCupRound.
	 */
	int stallFrames; 	int timeLimit;	int goalieSlot=10;
	/**
	 * speedStep is how far the cup table scrolls per key frame. nearestDist is the smallest best
	 * puck distance found this frame and is reset to 100000 before the teams update. resetCounter
	 * counts stoppage frames before the restart.
	 */
	int speedStep; 	int nearestDist; 	int resetCounter;
	/**
	 * exitRequested ends the loop in appLoading. midiExt and midiType are the file suffix and MIME
	 * type passed to every loadSound call.
	 */
	boolean exitRequested;	int animFrame;	String midiExt; 	String midiType;
	/**
	 * overlayText is appended to the player line of the HUD. savedX and savedY hold the puck
	 * position from savePos, taken when a stoppage starts and read by placeKickoff.
	 */
	String overlayText; 	int savedY;	int savedX;
	/**
	 * Set when a shootout round advances. It is true for an even shootoutRound, which makes team 1
	 * shoot and be credited for a goal.
	 */
	boolean evenTurn=false;
    /**
     * Per-player pickup reach values reset and set in updateSkater: extra radius on all axes,
     * extra y reach (an eighth of it in x) and extra height tolerance.
     */
    int tackleRadius= 0,tackleExtra= 0,tackleSpeed= 0;
	
	@Override
	public final void startApp() {   
	// Each start creates a fresh canvas and game thread; a failing setCurrent is ignored.
	display = Display.getDisplay(this);  state = new HockeyCanvas();   try { display.setCurrent(state);} catch (Exception e) { }
    Thread t = new Thread(this); 	t.start(); }
/**
 * Sets initial values of the controller fields; state is still null here.
 */
public  MainPRG(){ overlayText=""; 	sideIndex=0; 	timeLimit=0; 	lastKicker=0; 	restTimer=0; 	midiExt=""; 	midiType="";
	new Thread(this);
	savedX=0;	savedY=0;animFrame=0;   maxTicks=60; canMove=true; flagged=false; matchFinished=false; matchOver=false;assistEnabled=true;
	nearestDist=0;idleFrames=0;stallFrames=0; 	resetCounter=0; 	playState =0; pendingAction=0;
    lastState=0; 	cooldown=0; 	pendingReset=false;ballFree=false;tackleRadius= 0;tackleExtra= 0;tackleSpeed= 0; 	exitRequested=false;	speedStep=2;
	sortedOrder = new int[26];}
@Override
public final void pauseApp() { notifyDestroyed(); 	}
@Override
public final void destroyApp(boolean _uncond) { notifyDestroyed(); 	}


/**
 * Body of the game thread: loading, menus and matches all run inside this call, which returns only
 * after exit.
 */
public  void run() { 	appLoading();  }



// Remembers the stick direction on one axis and lets the assist steer toward the puck
final void refreshPlayerPos(int axis, int playerId){	
	// Keeps the sign of the direction on the chosen axis (0 for x, 1 for y), so later frames still
	// know which way the user last pushed.
	if(axis == 0){		state.lastDirX[playerId] = state.sign(state.dirX[playerId]); 	} else {		state.lastDirY[playerId] = state.sign(state.dirY[playerId]); 	}		
	if(state.lastTouch[0] == playerId && idleFrames < 5 && state.dirX[playerId] == 0 && state.dirY[playerId] == 0){
		if(axis == 0)
			state.dirX[0] = (state.sign(state.dirX[playerId]));
		else
			state.dirY[0] = (state.sign(state.dirY[playerId])); 	}

	// Steering assist for a player without the puck. When the puck offset points the same way as
	// the last pushes on both axes, the other axis is steered toward the puck. Offsets are shifted
	// right by 7 before the sign is taken: ballDY 100 becomes 0 and -100 becomes -1.
	if(assistEnabled){
		if(state.possession[0] != playerId){
			if(state.sign((state.ballDY[playerId])>>7) == state.sign(state.lastDirY[playerId])){
				if(state.sign((state.ballDX[playerId])>>7) == state.sign(state.lastDirX[playerId])){
					if(axis == 0)
					state.dirY[playerId] = state.sign((state.ballDY[playerId])>>7);
					else
					state.dirX[playerId] = state.sign((state.ballDX[playerId])>>7);
				}
			}
		}
	}
}



/**
 * Counts active players in slots 1 to 11 of a team (objects 1–11 or 12–22); sendOff allows a
 * penalty only while this exceeds 5.
 */
final int countActivePlayers(int team){ 	int taken = 0;
for(int i=1; i<12;i++) if(state.active[i+team*11]) taken++;
return taken; }



// Goalkeeper AI
final void updatePlayer(int _startIdx,int _direction){
// Recomputes home position and default target first. The branches below only overwrite targetX and
// targetY, and clampVelocity at the end turns the final target into stick directions.
resetPlayerInfo(_startIdx,_direction);
// The goalie acts only when he is not being walked off (checkGoal), and only while the puck is
// live or he takes the restart, with no cooldown and the match not ending. & binds tighter than |,
// hence the brackets, and both operands are always evaluated.
if(!checkGoal(_startIdx,_direction) && (ballFree | state.restartTaker[0]==_startIdx) & cooldown==0 & state.endCounter==0){
	// Caught puck: inside his own zone he skates toward rinkHalfWidth times his team direction,
	// away from his own net, at goalOffset above or below y 0.
	if(state.catchState[0]==_startIdx){
		if(state.inOwnZone[_startIdx]){			state.targetX[_startIdx]=state.rinkHalfWidth * state.teamDirection[_direction];
			state.targetY[_startIdx]=state.sign(state.posY[_startIdx])* state.goalOffset; 		} else{
			// Outside the zone the catch becomes ordinary possession, and he passes at once,
			// preferring the second-nearest mate.
			state.possession[0]=_startIdx; 			state.catchState[0]=0;
			// If he instead holds the puck inside his own zone outside a restart, the possession
			// becomes a catch. Unless rushing, he then stops dead and brakes.
			state.facingX[_startIdx]=state.teamDirection[_direction];			pickPassTarget(_startIdx,_direction,true,false); 	} 	} else if(state.possession[0]==_startIdx){ 		if(state.inOwnZone[_startIdx] & state.restartTaker[0]!=_startIdx){
			state.catchState[0]=_startIdx; 			if(state.action[_startIdx]!=state.actRush ){ state.velX[_startIdx]=0;state.velY[_startIdx]=0;
			state.facingX[_startIdx]=0;state.faceY[_startIdx]=0;
				state.setAction(_startIdx,state.actBrake); 			} 		}
		// A holding goalie heads out of the zone at his home y.
		state.targetX[_startIdx]=state.rinkHalfWidth * state.teamDirection[_direction];		state.targetY[_startIdx]=state.homeY[_startIdx];
		// As restart taker he shoots at once with power 25 toward his facing; a restart always
		// uses doKick's lifted branch.
		if(state.restartTaker[0]==_startIdx ){
			state.facingX[_startIdx]=state.teamDirection[_direction];
			doKick(_startIdx,0,_direction,25); 	} else if(!state.inOwnZone[_startIdx]){
			state.facingX[_startIdx]=state.teamDirection[_direction]; 			pickPassTarget(_startIdx,_direction,true,false); 		} 	} else {
	
		// Puck not with him: if its x, measured along his attack direction, is below
		// -rinkHalfHeight, it is in his defending end.
		if(state.posX[0]*state.teamDirection[_direction]+state.rinkHalfHeight<0){
			if(idleFrames>1) { 
				// He leaves the net only when no pass is in flight (kickTarget 0 or a negative
				// shot code).
				if(state.kickTarget[0] <=0){
					// off shortens his reach by 2*timeLimit when the team is AI-controlled; with
					// timeLimit 38 the 750 limit becomes 674.
					int off=0; 					if(state.controlledPlayer[_direction]==-1) off=timeLimit;
					// He rushes only at a fast puck (speedX+speedY over 550) that lies beyond a
					// point 512 behind him, moves toward his own end and is within reach.
					// skateToBall then drives him at the predicted spot for 5 frames.
					if(state.speedX[0]+state.speedY[0]>550 && state.sign(state.posX[0]-	(state.posX[_startIdx]-    (state.teamDirection[_direction]<<9)))==state.teamDirection[_direction]){
								if(state.sign(state.velX[0])==-state.teamDirection[_direction] && state.playerDistance(_startIdx,0)<750-(off<<1)){
										skateToBall(_startIdx,5);
								}
					}
				}
				// Otherwise he keeps to the goal line, sliding with an eighth of the puck's y.
				coverGoal(_startIdx,_direction); 			} else
				coverGoal(_startIdx,_direction); 		} else {
			
			if(state.posX[0]*state.teamDirection[_direction]+state.rinkHalfHeight<0)	
				coverGoal(_startIdx,_direction); 		}
	}
}
// Runs after every branch, including the early exits, so the player steers toward the last target
// written.
clampVelocity(_startIdx,_direction); 
}


// Skater AI
final void updateDefenderMove(int _startIdx,int _direction){
	// Same order as for the goalie: defaults first, then branch-specific targets, then
	// clampVelocity.
	resetPlayerInfo(_startIdx,_direction);
	// Skaters leave a goalie's puck alone until he has held it more than maxTicks frames, unless
	// they take the restart or it is a free hit or centre face-off.
	if(!checkGoal(_startIdx,_direction) && (state.role[state.possession[0]]!=state.roleGoalie | state.possession[state.possession[0]]>maxTicks | state.possession[0]==0 | state.restartTaker[0]==_startIdx | state.freeHit | state.centerFaceoff)){
		if((ballFree & cooldown==0 & state.endCounter==0) | state.restartTaker[0]==_startIdx){
			if(state.restartTaker[0]==_startIdx){
				// An off-screen restart taker is moved to 1500 units from the camera on his own
				// side. moveObject counts an object as on screen within 1550, so he appears just
				// inside the view.
				if(!state.onScreen[_startIdx])   state.posX[_startIdx]=state.cameraX + 1500* state.sign(state.posX[_startIdx]-state.cameraX);
				if(state.possession[0]!=_startIdx ){
					// Approaches from 64 behind the puck along his attack direction and 64 further
					// out from y 0.
					state.targetX[_startIdx]=state.posX[0] - (state.sign(state.teamDirection[state.playerTeam[_startIdx]]) << 6);
					state.targetY[_startIdx]=state.posY[0] + (state.sign(state.posY[0]) << 6);
				} else if(state.penaltyShot) attackGoal(_startIdx,_direction);
				// A taker who has held the restart for maxTicks/2 frames passes, except on penalty
				// shots.
				if(state.possession[_startIdx]>=maxTicks>>1 && !state.penaltyShot)
					pickPassTarget(_startIdx, _direction, true, false);
			} else if(state.possession[0]==_startIdx) {
				attackGoal(_startIdx,_direction);
			} else if((state.kickTarget[0]==_startIdx)|(state.playerTeam[state.possession[0]]!=state.playerTeam[_startIdx]) &(state.nearest[_direction][1]==_startIdx) |
							      (state.nearest[_direction][2]==_startIdx)&(state.role[state.nearest[_direction][1]]==state.roleGoalie)){
				// The team's nearest player may try to win the puck; evaluateTackle fills canGrab
				// and canCheck.
				if(state.nearest[_direction][1]==_startIdx && state.random(100)>25){
					state.evaluateTackle(_startIdx,_direction);
					// With the puck ahead in his attack direction and him skating that way, a
					// random roll can make him dive for it through kickBall.
					if((state.random(100)>50)&(state.sign(state.posX[0]-state.posX[_startIdx])==state.teamDirection[_direction])&(state.sign(state.velX[_startIdx])==state.teamDirection[_direction])){
						if(state.canGrab[_startIdx]) kickBall(_startIdx,_direction);
					} else if(state.canCheck[_startIdx] & state.random(100)>90 & !state.inAttackZone[state.possession[0]]) {
						bodyCheck(_startIdx,5);
					}
				}
				// Loose puck: the target leads the puck by a sixteenth of its velocity, e.g. velX
				// 1600 puts it 100 ahead.
				if(state.possession[0]==0){
					if((idleFrames>timeLimit>>1)|(state.controlledPlayer[_direction]!=-1)|(state.playerTeam[state.possession[0]]==_direction)){
						state.targetX[_startIdx]=state.posX[0]+(state.velX[0]>>4);
						state.targetY[_startIdx]=state.posY[0]+(state.velY[0]>>4);
					}
				} else if((state.playerTeam[state.possession[0]]!=state.playerTeam[_startIdx])&(state.role[state.possession[0]]!=state.roleGoalie)){
					if((state.possession[state.possession[0]]>timeLimit)|(state.controlledPlayer[_direction]!=-1)){
						state.targetX[_startIdx]=state.posX[0]+(state.velX[0]>>2);
						state.targetY[_startIdx]=state.posY[0]+(state.velY[0]>>2);
					}
				} else {
					state.targetX[_startIdx]=state.posX[state.possession[0]]+(state.teamDirection[_direction]<<10);
					state.targetY[_startIdx]=-state.homeY[state.possession[0]];
				}
			}
		} else if(!state.centerFaceoff) {
			if(state.restartTaker[0]!=_startIdx){
				if(state.freeHit){
					// Free hit: start from the formation spot pulled back 128 in x and 64 in y
					// against the attack direction. Slots 3, 4 and 5 instead stand behind the
					// puck, straight back by goalDepth or diagonally at ±creaseRadius.
					state.targetX[_startIdx]=state.formationX[_direction][state.slot[_startIdx]]-(state.teamDirection[_direction]<<7);
					state.targetY[_startIdx]=state.formationY[_direction][state.slot[_startIdx]]-(state.teamDirection[_direction]<<6);
					if(_startIdx==(3+_direction*11)) {
						state.targetX[_startIdx]=state.posX[0]-state.goalDepth*state.teamDirection[_direction]; state.targetY[_startIdx]=state.posY[0];
					} else if(_startIdx==(4+_direction*11)) {
						state.targetX[_startIdx]=state.posX[0]-state.creaseRadius*state.teamDirection[_direction]; state.targetY[_startIdx]=state.posY[0]+state.creaseRadius;
					} else if(_startIdx==(5+_direction*11)) {
						state.targetX[_startIdx]=state.posX[0]-state.creaseRadius*state.teamDirection[_direction]; state.targetY[_startIdx]=state.posY[0]-state.creaseRadius;
					}
					// A target ahead of the puck along the attack direction has its x negated,
					// moving it to the other side of x 0.
					if(((state.targetX[_startIdx]-state.posX[0])*state.teamDirection[_direction])>0) state.targetX[_startIdx]=-state.targetX[_startIdx];
				} else {
					// Other restarts spread players on a ring around the puck. Each slot sits at
					// angle slot<<7 in the units of state.cos and state.sin, with the result
					// shifted left 3.
					state.targetX[_startIdx]=state.posX[0]+(state.cos((state.slot[_startIdx])<<7)<<3);
					state.targetY[_startIdx]=state.posY[0]+(state.sin((state.slot[_startIdx])<<7)<<3);
					// On a penalty shot, a ring point on the side the taker attacks is moved to
					// the other half.
					if(state.penaltyShot && state.restartTaker[0]!=0 && state.targetX[_startIdx]*state.teamDirection[state.playerTeam[state.restartTaker[0]]]>0) state.targetX[_startIdx]=-state.targetX[_startIdx];
					// Points beyond the boards, less a quarter of goalDepth, are mirrored to the
					// opposite side of the puck.
					if(state.abs(state.targetX[_startIdx])>state.rinkHalfWidth-(state.goalDepth>>2)) state.targetX[_startIdx]=state.posX[0]-(state.cos((state.slot[_startIdx])<<7)<<3);
					if(state.abs(state.targetY[_startIdx])>state.rinkHalfHeight-(state.goalDepth>>2)) state.targetY[_startIdx]=state.posY[0]-(state.sin((state.slot[_startIdx])<<7)<<3);
				}
			}
		} else {
			// Centre face-off: pulled-back formation spots, with the goalieSlot, 4 and 5 players
			// placed behind the puck; then every target is kept in the team's own half.
			state.targetX[_startIdx]=state.formationX[_direction][(state.slot[_startIdx])]-(state.teamDirection[_direction]<<7);
			state.targetY[_startIdx]=state.formationY[_direction][(state.slot[_startIdx])]-(state.teamDirection[_direction]<<6);
			if(_startIdx==(goalieSlot+_direction*11)) {
				state.targetX[_startIdx]=state.posX[0]-state.goalDepth*state.teamDirection[_direction]; state.targetY[_startIdx]=state.posY[0];
			} else if(_startIdx==(4+_direction*11)) {
				state.targetX[_startIdx]=state.posX[0]-state.creaseRadius*state.teamDirection[_direction]; state.targetY[_startIdx]=state.posY[0]+state.creaseRadius;
			} else if(_startIdx==(5+_direction*11)) {
				state.targetX[_startIdx]=state.posX[0]-state.creaseRadius*state.teamDirection[_direction]; state.targetY[_startIdx]=state.posY[0]-state.creaseRadius;
			}
			// Negates x when the target would lie in the half the team attacks.
			if((state.targetX[_startIdx])*state.teamDirection[_direction] >0) state.targetX[_startIdx]=-state.targetX[_startIdx];
		}
	}
	clampVelocity(_startIdx,_direction);
}



// Referee AI
final void updateReferee(int _startIdx,int _direction){
	// A penalty is in progress: stand 256 from the penalized player toward the centre. The +1
	// keeps the argument positive at exactly 0.
	if(state.penalizedPlayer>0){
	   state.targetX[_startIdx]=state.posX[state.penalizedPlayer]    -   (state.sign(state.posX[state.penalizedPlayer]    +1)<<8); 			state.targetY[_startIdx]=state.posY[state.penalizedPlayer]  -   (state.sign(state.posY[state.penalizedPlayer]+1)<<8); 		} else if(state.centerFaceoff | state.freeHit){
		// As restart taker the marker stands at +goalDepth/2 in y from the puck, pins the puck to
		// the ice and counts frames in its own possession slot.
		if(state.restartTaker[0]==_startIdx ){
			if(!state.onScreen[_startIdx])   state.posX[_startIdx]=state.cameraX + 1500* state.sign(state.posX[_startIdx]-state.cameraX);
			state.targetX[_startIdx]=state.posX[0];  state.targetY[_startIdx]=state.posY[0]+(state.goalDepth>>1) ;
			// After maxTicks frames the puck is dropped with velY -512, the restart ends, and
			// lastState returns to 0, so ballFree can be true next frame.
			if(state.possession[_startIdx]>=maxTicks) {
				state.velZ[0]=0; state.velY[0]=-512; state.restartTaker[0]=0; cooldown=0; state.centerFaceoff=false;
				lastState=0;
				// The test is true whenever controlledPlayer is not -1, i.e. for every
				// user-steered team, which then gets the player nearest the puck.
				if((state.controlledPlayer[0]==-2) | (state.controlledPlayer[0]!=-1)) updateTargetLink(0,false);
				if((state.controlledPlayer[1]==-2) | (state.controlledPlayer[1]!=-1)) updateTargetLink(1,false);
				// Counter back to 0, so the next restart counts from scratch.
				state.possession[_startIdx]=0;
			} else { state.possession[_startIdx]=state.possession[_startIdx]+1; state.posZ[0]=0;state.velZ[0]=0; }
		}
	} else { state.targetX[_startIdx]=state.posX[0] -   (state.sign(state.posX[0]+1)<<9); state.targetY[_startIdx]=state.posY[0]+(state.sign(state.posY[0]+1)<<9); }

	clampVelocity(_startIdx,_direction);
}



/**
 * Chooses which player a user team steers, from the ranking aiSetup built; the callers shown check
 * controlledPlayer before calling.
 */
final void updateTargetLink(final int dir, boolean includeGoalie)
{
    // Remembered so that a held direction can pass to the new player below.
    int savedTarget = state.controlledPlayer[dir];

    // During penalty shots and shootouts the goalie is never handed to the user.
    if (state.penaltyShot) includeGoalie = false;

    // Hand control to the player nearest to the puck
    if (        state.nearest[dir][1] != 0            & (state.role[state.nearest[dir][1]] != state.roleGoalie | includeGoalie)            & state.visible[state.nearest[dir][1]]         ) 
    	    { state.controlledPlayer[dir] = state.nearest[dir][1]; }

    // else to the second nearest
    else if (        state.nearest[dir][2] != 0            & (state.role[state.nearest[dir][2]] != state.roleGoalie | includeGoalie)            & state.visible[state.nearest[dir][2]]) {
        state.controlledPlayer[dir] = state.nearest[dir][2];
    }

    // Carry the stick direction over to the newly controlled player
    if (savedTarget != state.controlledPlayer[dir]
     & savedTarget > 0
     & state.controlledPlayer[dir] > 0)
    {
        // The new player inherits the stick direction, so a key still held keeps him moving. Both
        // indices must be real objects (>0), not the -1 or -2 markers.
        state.dirX[state.controlledPlayer[dir]] = state.dirX[savedTarget];
        state.dirY[state.controlledPlayer[dir]] = state.dirY[savedTarget];
    }
}



/**
 * Down key for the current screen. Screen names are compared by reference, which matches because
 * every assignment shown stores one of the same string literals.
 */
final void moveCursorDown(){   if( state.isDownPressed()  ) {
if(state.screen=="mainmenu") {
// Main menu items run 1 to 6 and wrap.
state.onMenuDown();    state.mainMenuItem++;
    if(state.mainMenuItem>6) state.mainMenuItem=1;
    }
     else if(state.screen=="selectflag") {
state.onMenuDown();    state.flagCursorDown();
        }
  else if(state.screen=="matchoption") {
  state.onMenuDown();
    state.optionItem++;
    // Friendly matches cycle items 1–5; cup matches skip items 1 and 2, whose settings
    // adjustOption forces off in cups.
    if(state.friendlyMode){

        if(state.optionItem>5) state.optionItem=1;
  }
      else{
        
          if(state.optionItem>5) state.optionItem=3;
      }
    }
    else if(state.screen=="options") {
        state.onMenuDown();
          if(!state.redefiningKey)
              if(state.keyRow<5) state.keyRow++;
      }
      else if(state.screen=="matchmenu") {
          state.onMenuDown();
          state.matchMenuItem++;
          if(state.matchMenuItem>3) state.matchMenuItem=1;
      }
      else if(state.screen=="formation") {
          state.onMenuDown();
          // While a player is being picked, the cursor wraps over the roster and the list scrolls
          // to keep it visible; otherwise the list itself scrolls while rows remain below.
          if(state.formationPicking) {

              state.formationPick[state.formationStep]++;
              if (state.formationPick[state.formationStep]>=state.rosterSize) state.formationPick[state.formationStep] = 0;
              scrollFormationList(state.formationPick[state.formationStep],false);
          } else {
              if (state.listTop+ state.visibleRows < state.rosterSize) state.listTop++;
          }

      }
      else if(state.screen=="cup_selectflag") {
          state.onMenuDown();
          // In team choice, or while placing a team in manual draw, down switches between the two
          // columns and shows that team's rating.
          if((state.cupChooseTeam)||((state.cupManualDraw)&&(state.cupSlotSelected))) {
              state.cupCol++;
              if (state.cupCol>1)  state.cupCol = 0;
              state.updateTeamRating(state.groups[state.cupRow][state.cupCol]);
          }
      }
    }
}

/**
 * Up key, the mirror of moveCursorDown.
 */
final void moveCursorUp(){   if( state.isUpPressed()  ) {
if(state.screen=="mainmenu") {
state.onMenuUp();    state.mainMenuItem--;
    if(state.mainMenuItem<1) state.mainMenuItem=6;
    }
     else if(state.screen=="selectflag") {
state.onMenuUp();    state.flagCursorUp();
        }
  else if(state.screen=="matchoption") {
  state.onMenuUp();
    state.optionItem--;
    if(state.friendlyMode){
        // Friendly wraps from 1 to 5, cup from 3 to 5.
        if(state.optionItem<1) state.optionItem=5;
  }
      else{
          if(state.optionItem<3) state.optionItem=5;
      }
    }
    else if(state.screen=="options") {
        state.onMenuUp();
          if(!state.redefiningKey)
              if(state.keyRow>0) state.keyRow--;
      }
      else if(state.screen=="matchmenu") {
          state.onMenuUp();
          state.matchMenuItem--;
          if(state.matchMenuItem<1) state.matchMenuItem=3;
      }
      else if(state.screen=="formation") {
          state.onMenuUp();
          if(state.formationPicking) {
              state.formationPick[state.formationStep]--;
              // Picking wraps from 0 to the last roster index and scrolls up.
              if (state.formationPick[state.formationStep]<0) state.formationPick[state.formationStep] = state.rosterSize-1;
              scrollFormationList(state.formationPick[state.formationStep],true);
          } else {
              if (state.listTop>0) state.listTop--;
          }
      }
      if(state.screen=="cup_selectflag") {
          state.onMenuUp();
          if((state.cupChooseTeam)||((state.cupManualDraw)&&(state.cupSlotSelected))) {
              state.cupCol--;
              if (state.cupCol<0)  state.cupCol = 1;
              state.updateTeamRating(state.groups[state.cupRow][state.cupCol]);
          }
      }
    }
}

/**
 * Back action after a confirmed exit: leaves the cup table for the main menu, or leaves the match
 * menu. abortMatch ends both the playMatch2 loop and the pauseMenu loop.
 */
final void goBack(){

    if(  state.screen == "eurocup"    ) { state.resetInput(); loadMenuAssets(); state.screen="mainmenu"; state.abortMatch=true;state.returnToMenu();    }
     else
         if(state.screen == "matchmenu") {
             if(!state.menuReturn) {
                 // Friendly: back to the main menu with the match marked forfeited; returnToMenu
                 // runs only when no match is running.
                 if (state.friendlyMode) {
                     state.resetInput();
                     loadMenuAssets();
                     state.screen = "mainmenu";
                     if(!state.matchRunning) state.returnToMenu();
                     state.forfeitMatch = true;
                 }
                 else {
                     // Cup: back to the cup table.
                     state.screen = "eurocup";

                 }
                 state.abortMatch = true;
             }
             else {
                 // With menuReturn set it goes to the cup table, forfeits the match and clears
                 // menuReturn.
                 state.screen = "eurocup";
                 state.forfeitMatch = true;
                 state.abortMatch = true;
                 state.menuReturn = false;
             }
         }
    }

/**
 * Left key per screen; the main menu ignores it.
 */
final void moveLeft(){
        if(state.isLeftPressed())
{ if(state.screen=="mainmenu") {
		
	} else
   if(state.screen=="selectflag") {
        state.onMenuLeft(); state.flagCursorLeft();
   } else
    if(state.screen=="matchoption") {
     state.onMenuLeft(); adjustOption("left");
    } else
    if(state.screen=="options") {
        state.onMenuLeft();
        // Volume steps down 16 and the music restarts at the new level. A level at 0 or below is
        // stored as 0 and not played: 100, 84, …, 4, then -12 becomes 0.
        if(state.volume>0) { state.volume=state.volume-16; state.stopSound(1); try {
        state.players[1].prefetch(); } catch (Exception ex) {  }
        if(state.volume>0) state.playSound(1,1,state.volume,100); else state.volume=0;
   } } else
    if(state.screen=="cup_selectflag") {
        state.onMenuLeft();
		if(state.cupChooseMode){
			// Draw modes cycle 3, 2, 1, 3.
			if(state.cupDrawMode>1)    state.cupDrawMode--;    else    state.cupDrawMode = 3;
		} else {
			if ((state.cupChooseTeam) || ((state.cupManualDraw) && (state.cupSlotSelected))) {
				// Rows wrap 0–3. In manual draw, before a slot is chosen, left instead moves the
				// candidate to the previous team not yet placed.
				state.cupRow--;   if (state.cupRow < 0) state.cupRow = 3;   state.updateTeamRating(state.groups[state.cupRow][state.cupCol]);
			} else
				if ((state.cupManualDraw) && (!state.cupSlotSelected)) state.cupCandidate = nextSquadIndex(false);
		}
    }
	else
    if(state.screen=="eurocup") {
		// Group table: groups wrap 1–4. Otherwise the table scrolls toward cupScrollX 0 by
		// speedStep.
		if(state.showGroupTable){
            state.onMenuLeft();
			state.groupIndex--;
			if(state.groupIndex<1) state.groupIndex=4;
			state.showGroup(state.groupIndex);
		} else {
			if(state.cupScrollX<=-speedStep)
			    state.cupScrollX+=speedStep;
		}
    }

} }

final void moveRight(){
        if(state.isRightPressed())
{ if(state.screen=="mainmenu") {		
	
	} else
    if(state.screen=="selectflag") {
        state.onMenuRight(); state.flagCursorRight();

    } else
    if(state.screen=="matchoption") {
     state.onMenuRight(); adjustOption("right");
    } else
	if(state.screen=="options") {
        state.onMenuRight();
        
        // Volume steps up 16 and is capped at 100 (96 becomes 100); the music restarts at the new
        // level.
        if(state.volume<100) { 
		state.volume=state.volume+16; 
		if(state.volume>100) state.volume=100; 
		  state.stopSound(1);
          try { state.players[1].prefetch(); } catch (Exception ex) {  }
          state.playSound(1,1,state.volume,100);
      } } else
    if(state.screen=="cup_selectflag") {
        state.onMenuRight();

		if(state.cupChooseMode){
			// Draw modes cycle 1, 2, 3, 1.
			if(state.cupDrawMode<3)	{	state.cupDrawMode++;		} else	{	state.cupDrawMode = 1;		}
		} else {

			if ((state.cupChooseTeam) || ((state.cupManualDraw) && (state.cupSlotSelected))) {
				state.cupRow++;  if (state.cupRow > 3) state.cupRow = 0;
				state.updateTeamRating(state.groups[state.cupRow][state.cupCol]);
			} else
				if ((state.cupManualDraw) && (!state.cupSlotSelected)) state.cupCandidate = nextSquadIndex(true);
		}
    }
	else
    if(state.screen=="eurocup") {
		if(state.showGroupTable){
			state.onMenuRight();
			state.groupIndex++;
			if(state.groupIndex>4) state.groupIndex=1;
			state.showGroup(state.groupIndex);
		} else {
			// Scrolls until cupScrollX reaches -(176-screenWidth); 176 is the width given to
			// setScreenSize in appLoading.
			if(state.cupScrollX>-(176- state.screenWidth))
				state.cupScrollX-=speedStep;			
		}
    }

}
}



// Puck bounds, goals, shootout and match clock
final void updateBallPhysics(){
// Shootout pacing: shootoutTimer counts down. At 0 the round advances once, and the timer is
// parked at -1 until a shot or a stoppage sets it again.
if(state.shootout){
      if(state.shootoutTimer>0){
          state.shootoutTimer--;   } else      
      if(state.shootoutTimer==0 ){
          lastState=0;
          // Clearing the low bit and comparing tests parity: round 3 gives 2, which is not equal,
          // so the round is odd.
          state.shootoutTimer=-1; state.goalSide=0;  evenTurn=((state.shootoutRound>>1)   <<1)   ==state.shootoutRound; 
          // From the second round on, one team's taken-shot count grows, the team chosen by
          // parity.
          if(state.shootoutRound>0){
                if(evenTurn) state.shotsTaken[0]++;
                else         state.shotsTaken[1]++;
          }
          // In the first ten rounds the shootout ends once the goal gap exceeds (11-round)>>1
          // (minus binds tighter than the shift); at round 6 a gap of 3 exceeds 2. The leader gets
          // one goal added to the match score.
          if(state.shootoutRound<10){
			  if(state.abs(state.shootoutGoals[0]-state.shootoutGoals[1])>11-state.shootoutRound>>1   ){
			  matchOver=true;
			  if(state.shootoutGoals[0]>state.shootoutGoals[1]) state.score[0] ++; else     state.score[1] ++;
          } }else{
              // From round 10 on, it ends after any even round with unequal goals.
              if(evenTurn && (state.abs(state.shootoutGoals[0]-state.shootoutGoals[1])) !=0 ){
                  matchOver=true;
                  if(state.shootoutGoals[0]>state.shootoutGoals[1]) state.score[0] ++; else     state.score[1] ++;
          }    }
		  
          // Every tenth round, round 0 included, clears the five shot marks and counters per team,
          // so the HUD boxes start over.
          if(!matchOver) { 
              if(state.shootoutRound%10==0) {
                  for(int j=0; j<5;j++)
                  {    state.shotResults[0][j] =false;  state.shotResults[1][j] =false; }
                  state.shotsTaken[0] = 0;  state.shotsTaken[1] = 0;  state.shotsMissed[0] = 0; state.shotsMissed[1] = 0; }
		          state.shootoutRound++;
              	  // lastTouch decides the shooting team: placeKickoff gives the restart to the
              	  // other team than the last toucher's, so object 1 (team 0) makes team 1 shoot.
              	  if(evenTurn)
                  		state.lastTouch[0]=1;
               	  else
                  		state.lastTouch[0]=12;
              // Saves the puck position, marks a kind 5 restart and sets it up at once through
              // placeKickoff.
              savePos();
              playState=(-5*state.teamDirection[state.playerTeam[state.lastTouch[0]]]);
              state.showMessage(state.texts[92],40,0);  cooldown=20;placeKickoff();      

          }      } }
      // Live play: handle a pending stoppage, then the boards and the nets.
      if(playState==0){
          // Pending kind 1 becomes a stoppage of kind 4, which placeKickoff restarts with the
          // marker at the saved spot.
          restTimer=25; if(pendingAction==1){
              savePos();
              playState=(-4*state.teamDirection[state.playerTeam[state.lastTouch[0]]]);
              // During a penalty, both user teams get controlledPlayer -2, so a new player is
              // picked at the restart.
              state.showMessage(state.texts[91],40,0); if(state.penalizedPlayer>0) {  if(state.controlledPlayer[0]>-1) state.controlledPlayer[0]=-2; if(state.controlledPlayer[1]>-1) state.controlledPlayer[1]=-2; restTimer=25;} cooldown=20;}
          // Pending kind 2 becomes a kind 5 restart.
          if(pendingAction==2){
              savePos();
              playState=(-5*state.teamDirection[state.playerTeam[state.lastTouch[0]]]);
              state.showMessage(state.texts[92],40,0);  cooldown=20;}

          // Side boards: clamp to the edge and reverse at half speed, e.g. velY 800 becomes -400.
          if( ( (state.posY[0] < -state.rinkHalfHeight)
                  | (state.posY[0] > state.rinkHalfHeight)) ){
              state.velY[0]=(-(state.velY[0]>>1));        state.posY[0]=(state.sign(state.posY[0])*state.rinkHalfHeight);
          }
              
          // End boards likewise in x.
          if(state.abs(state.posX[0])>state.rinkHalfWidth){
          state.posX[0]=state.rinkHalfWidth*     (state.sign(state.posX[0]));        state.velX[0]=(-(state.velX[0]>>1));
        }    
      // Which side of the net the puck is on
      int x1=state.sign(state.posX[0])*(state.rinkHalfWidth-state.goalOffset+state.goalDepth);
      boolean w1=state.posX[0]>(state.posY[0]>>2) + x1;
      boolean w2=state.posX[0]>((-state.posY[0])>>2) + x1;
      if(state.posX[0]<0)
	  if(w1 == w2)
      {w1 = !w1;
      w2 = !w2;
      }
          
          // Near-net box, widened by the velocity shifted right 7 so a fast puck is caught before
          // it passes: x around the net depth, |y| under creaseRadius-140, height below 700.
          if(( state.abs(state.posX[0])+state.abs(state.velX[0]>>7)>state.rinkHalfWidth-state.goalOffset+(state.goalDepth>>1) )
                  &&( state.abs(state.posX[0])<state.rinkHalfWidth-state.goalOffset+state.goalDepth+(state.goalDepth>>1)+state.abs(state.velX[0]>>7) )
                  &&(  (state.abs(state.posY[0])<state.creaseRadius-140+state.abs(state.velY[0]>>7))  &  (state.posZ[0]<700)
 )           ){

              // Beside the net, y reverses at half speed and the puck is set on the post line;
              // behind it, x reverses and the puck is put behind the back.
              if(w1 != w2) {state.velY[0]=(-(state.velY[0]>>1));state.posY[0]=(state.sign(state.posY[0])*state.creaseRadius);}
              else if( w1 & w2 ){state.velX[0]=(-(state.velX[0]>>1));state.posX[0]=(state.sign(state.posX[0])*(state.rinkHalfWidth-state.goalOffset+state.goalDepth+(state.goalDepth>>1)));
						}
							else if((!w1)&(!w2)
										&(state.goalSide==0) ) {
							// goalSide records the end (the sign of x); this blocks further goal
							// checks and switches updateBallPhysics into its goal branch.
							state.goalSide=state.sign(state.posX[0]);
							state.velX[0]=0; state.velY[0]=0;
                // Shootout goals are tallied per team; the shot index is capped at 4 to stay
                // inside the five result slots.
                if(state.shootout){
                    if(evenTurn) {
                        if(state.shotsTaken[1]>4) state.shotsTaken[1] = 4;
                        state.shotResults[1][state.shotsTaken[1]]=true;
                        state.shootoutGoals[1] ++;
                    }
                    else {
                        if(state.shotsTaken[0]>4) state.shotsTaken[0] = 4;
                        state.shotResults[0][state.shotsTaken[0]]=true;
                        state.shootoutGoals[0] ++;
                    }
                }
                else {if(state.goalSide==state.teamDirection[state.playerTeam[state.lastTouch[0]]]) 	lastKicker=state.lastTouch[0]; else 	lastKicker=state.lastTouch[0];
                    // Three or more linked touches (passCount) pass 3 instead of 1 as the second
                    // argument of scoreGoal.
                    if(state.passCount>=3) state.scoreGoal(state.goalSide,3);
                    else state.scoreGoal(state.goalSide,1);
                }

                // 20-frame cooldown; the whistle plays when it reaches 19.
                state.showMessage(state.texts[94],40,3); cooldown=20;        }
          }

if(playState!=0 ){
    // In a shootout, any stoppage other than kind 5 restarts the 5-frame shootout timer.
    if(state.shootout & (state.abs(playState)) != 5  )	state.shootoutTimer=5;

    checkSubstitution();
}

          } 	else if(state.goalSide==0){
              // Stoppage without a goal: a low puck inside the band |y| < creaseRadius-64 is
              // pushed to the band's edge and its y speed halved.
              if(   (state.abs(state.posY[0])<state.creaseRadius-64)&(state.posZ[0]<1224) ) {
                  state.posY[0] = state.sign(state.posY[0])*(state.creaseRadius-64);
                  state.velY[0] -= (state.velY[0] >> 1);
              }
              // resetCounter runs except while a substitution is pending. After restTimer+15
              // frames, with no penalty pending, play restarts: a period break (20) with a
              // scattered face-off, everything else through placeKickoff. After a floored-holder
              // stoppage restTimer is 25, so the restart comes on frame 41.
              if(state.subInSlot==0) resetCounter++;
              if(resetCounter>restTimer+15 &&    state.penalizedPlayer==0) {    resetCounter=0;     if(playState==20)startCupRound(1);      else placeKickoff();  }    }
     // Goal branch: the puck is kept inside the net box, below height 1024 past the goal line,
     // within the post band and before the back wall.
     if(state.goalSide != 0) {             if(state.posZ[0]>1024 && (state.abs(state.posY[0])<state.creaseRadius-64)
&& state.abs(state.posX[0])>state.rinkHalfWidth   ){    state.posZ[0]=1023;
state.velZ[0]  = -(state.velZ[0]>>1);    }
              if(state.abs(state.posY[0])>state.creaseRadius-64) {state.posY[0]=state.sign(state.posY[0])*(state.creaseRadius-64);
                  state.velY[0] = -(state.velY[0]>>1);}
              if(state.posX[0]*state.sign(state.posX[0])>state.rinkHalfWidth+state.goalDepth+128) {state.posX[0]=(state.rinkHalfWidth+state.goalDepth+128-2)*state.sign(state.posX[0]);        state.velX[0]=(-(state.velX[0]>>1));       }
                  // Outside shootouts, 45 frames after a goal the teams line up in formation for a
                  // face-off (startCupRound type 2).
                  if(!state.shootout)
                      stallFrames++;                  if(stallFrames>45)        {
lastKicker=0;
startCupRound(2);
           state.showMessage(state.texts[84],40,0);  stallFrames=0;
}}

// Hard outer limits; at them the puck reverses at a quarter of its speed.
if(state.posX[0]>state.rinkHalfWidth+state.goalOffset)
{state.posX[0]=state.rinkHalfWidth+state.goalOffset;  state.velX[0]=-(state.velX[0]>>2);}
else if((-(state.posX[0]))>state.rinkHalfWidth+state.goalOffset)
{state.posX[0]=-(state.rinkHalfWidth+state.goalOffset);  state.velX[0]=-(state.velX[0]>>2); }
if(state.posY[0]>state.rinkHalfHeight+state.goalDepth) {
    state.posY[0]=state.rinkHalfHeight+state.goalDepth; state.velY[0]=-(state.velY[0]>>2);  }
else if((-(state.posY[0]))>state.rinkHalfHeight+state.goalDepth) {
    state.posY[0]=-(state.rinkHalfHeight+state.goalDepth); state.velY[0]=-(state.velY[0]>>2);
}

// The clock runs while lastState is 0, outside shootouts, centre face-offs and period breaks,
// adding 1800/matchLengths[durationIndex] per frame; an entry of 20 would add 90.
if(   (!state.centerFaceoff)&(playState!=20))
{if((lastState == 0)&&(!state.shootout)){
state.matchTime=state.matchTime+(1800/state.matchLengths[state.durationIndex]);
// Inactive players with a running penalty timer lose the same step. When it runs out they return
// at (0, -rinkHalfHeight). Bench players start at -10000, which this test never reactivates.
for(int i=0; i<23; i++ ){
 if(!state.active[i]){
     if(state.penaltyTimer[i]>0 ) state.penaltyTimer[i]=state.penaltyTimer[i]
             -(1800/state.matchLengths[state.durationIndex]);
         else if(state.penaltyTimer[i]>-10000 ) {state.penaltyTimer[i]=0; state.active[i]=true;
            state.posX[i]=0; state.posY[i]=-state.rinkHalfHeight;
             state.penaltyCount[i]=0;
         }
}}}
 
// Past periodLength the HUD shows stoppage time. Past periodLength+stoppageTime the period ends:
// the clock goes back to 0, teams swap ends, and goalSide 1 holds play until the 45-frame stall
// restart lines the teams up.
if(state.matchTime>state.periodLength)
{state.inStoppage=true; 
if(state.matchTime>state.periodLength+state.stoppageTime) {state.matchTime=0; 
state.stoppageTime=0;  state.inStoppage=false; 
    state.teamDirection[0] = -(state.teamDirection[0]);
    state.teamDirection[1] = -(state.teamDirection[1]); 

state.goalSide=1;
    playState=20;
state.showMessage(state.texts[97],40,0); state.period=state.period+1;

// From the third period on: final whistle. A tie that needs a winner first gets an overtime of
// half the period length (period goes back to 2, so one more runs; 1200221 halves to 600110). A
// tie after overtime starts a shootout with ends swapped back; otherwise the match is over.
if(state.period>=3){   state.playSound( 2, 0, state.volume, 3);  state.showMessage(state.texts[98],40,0);
if((state.mustHaveWinner)&(state.score[0]==state.score[1]) )
{
    if(state.overtime) {
        state.teamDirection[0] = -(state.teamDirection[0]);
        state.teamDirection[1] = -(state.teamDirection[1]);
        state.showMessage(state.texts[99],40,0);
		state.shotsTaken[0] = 0;  state.shotsTaken[1] = 0;  state.shotsMissed[0] = 0; state.shotsMissed[1] = 0; 
		playState=0;state.goalSide=0;
                state.shootout=true;
                    state.shootoutTimer=5;
    } else {
        state.showMessage(state.texts[100], 40, 0);
        state.periodLength=state.periodLength/2; state.period = 2; state.overtime=true;
             }
 }
else {   matchOver=true;}
}
}
}
}
  // Cooldown plays the whistle once at 19, clears stoppage time outside face-offs, and counts down
  // only while pendingReset is set.
  if(cooldown>0){
if(cooldown==19)
state.playSound( 2, 0, state.volume, 1);
if(!state.centerFaceoff)  state.stoppageTime=0;
 if(pendingReset)  cooldown--;     }
}



// Tells whether a player beats the current puck holder to the puck
final boolean winsContest(int player,int holder){
	// Trivial cases: a loose puck, no player, or the holder himself.
	if((player==0)|(holder==0)|(player==holder)) return true;
	// Otherwise each side draws state.random with its own object index as the bound, so the
	// outcome depends on the indices; a goalie challenger always wins.
	return (state.random(player)>state.random(holder)) | state.role[player]==state.roleGoalie;
}



// Movement, puck pickup and body checks of one skater
final void updateSkater(int player,int team){
	boolean deflected=false;
	// Steering runs only in free-skating states or for the restart taker.
	if((state.action[player]==state.actSkate)|(state.action[player]==state.actIdle)|(state.action[player]==state.actHold)|(state.restartTaker[0]==player)){
		// Without fire held, the stick direction decays one step toward 0 each frame.
		// controlUserPlayer adds 2 per press, so a tap lasts about two frames.
		if(!state.fireHeld[player]){
			state.dirX[player]-=state.sign(state.dirX[player]);
			state.dirY[player]-=state.sign(state.dirY[player]);
		}
		// The user's player is keyboard-driven only outside cooldowns and the match end; otherwise
		// the role picks the AI.
		if((player==state.controlledPlayer[team])&(cooldown==0)&(state.endCounter==0)) controlUserPlayer(player,team);
		else if(state.role[player]==state.roleMarker) updateReferee(player,team);
		else if(state.role[player]==state.roleGoalie) updatePlayer(player,team);
		else updateDefenderMove(player,team);
		// Everyone skates except a skater holding the puck during a restart; & binds tighter than
		// |, so the last part reads goalie-and-taker.
		if((lastState==0)|(state.possession[0]!=player)|(state.role[player]==state.roleGoalie)&(state.restartTaker[0]==player)){
			// During penalty shots in live play, everyone but the taker stands still.
			if(state.penaltyShot & lastState==0 & state.restartTaker[0]!=player){
				state.dirX[player]=0;
				state.dirY[player]=0;
			}
			skate(player);
		}
		// Animation state follows whether a direction is held.
		if((state.dirX[player]!=0)|(state.dirY[player]!=0)){
			if(state.action[player]==state.actIdle) state.action[player]=state.actSkate;
		} else if(state.action[player]==state.actSkate) state.action[player]=state.actIdle;
	}
	// Puck pickup, only for real players, not the puck or the marker.
	if((player!=0)&(player<23)){
		tackleRadius=128;
		tackleExtra=0;
		tackleSpeed=0;
		// touchCooldown frames block pickups. The return below skips the decrement, so the counter
		// only counts down while positive.
		if(state.touchCooldown[player]<1){
			// A player may take the puck when he is in a skating or action state, pickups are
			// enabled, no one else has it caught, the holder is not charging 15 or more, the
			// holder's action timer is idle (or a roll passes), and the puck is live or he takes
			// the restart.
			if(((state.action[player]==state.actIdle)|(state.action[player]==state.actSkate)|(state.action[player]==state.actRush)
					|(state.action[player]==state.actBrake)|(state.action[player]==state.actCheck)|(state.action[player]==state.actHold)
					|(state.action[player]==state.actDive)) && canMove && ((state.catchState[0]==0)|(state.catchState[0]==player))
					&& ((state.shotPower[state.possession[0]]<15)|(state.possession[0]==player))
					&& ((state.actionTimer[state.possession[0]]==0)|(state.random(100)>95)) && (ballFree | state.restartTaker[0]==player)){
				if(state.kickTarget[0]==player) tackleRadius=128;
				// Goalies reach further in y as the puck speeds up and 850 higher.
				if(state.role[player]==state.roleGoalie){
					tackleExtra=64+(state.speedX[0]>>12)+(state.speedY[0]>>12);
					tackleSpeed=850;
				} else {
					if((state.action[player]==state.actShoot)|(state.action[player]==state.actHold)) tackleRadius=128;
					if(state.action[player]==state.actCheck) tackleRadius=128;
					if(state.action[player]==state.actDive) tackleRadius=150;
				}
				// Reach box around a point 64 ahead along the player's facing. For a skater with
				// radius 128 and no extras: |dy| < 228, |dx| < 278, |dz| < 278. A caught puck
				// ignores the height test, and winsContest settles a steal.
				if(state.abs(state.posY[player]+(state.faceY[player]<<6)-state.posY[0])<100+tackleRadius+tackleExtra
						&& state.abs(state.posX[player]+(state.facingX[player]<<6)-state.posX[0])<150+tackleRadius+(tackleExtra>>3)
						&& ((state.abs(state.posZ[player]-state.posZ[0])<150+tackleRadius+tackleSpeed)|(state.catchState[0]==player))
						&& winsContest(player,state.possession[0])){
					// Refreshes the zone flags used by goalie and shot logic.
					findBallTarget(player,team);
					if(state.possession[0]!=player){
						// A new touch extends passCount if the last toucher was a team mate and
						// the previous holder kept the puck under 10 frames; otherwise the count
						// restarts at 1.
						if(state.lastTouch[0]!=player){
							if(state.playerTeam[state.lastTouch[0]]==team){
								if(state.possession[state.possession[0]]<10) state.passCount++;
								else state.passCount=1;
							} else state.passCount=1;
						}
						// Fresh counters for the new holder.
						state.touchCooldown[player]=0;
						state.charging[player]=0;
						state.shotPower[player]=0;
						state.possession[player]=0;
						state.catchState[player]=0;
						// In live play the puck jumps to his stick; during a restart the taker
						// instead jumps to his target and stops.
						if(lastState==0) carryBall(player);
						if(lastState!=0){
							state.posX[player]=state.targetX[player];
							state.posY[player]=state.targetY[player];
							state.velX[player]=0;
							state.velY[player]=0;
						}
						// The robbed holder cannot retake the puck for 10 frames.
						if(state.possession[0]!=0){
							state.touchCooldown[state.possession[0]]=10;
							state.charging[state.possession[0]]=0;
							state.shotPower[state.possession[0]]=0;
							state.possession[state.possession[0]]=0;
							state.catchState[state.possession[0]]=0;
							// A check from within 180 floors the holder and requests a stoppage;
							// on a rare roll the victim is also injured and the checker sent off.
							if(state.action[player]==state.actCheck && state.playerDistance(player,state.possession[0])<180){
								findBallTarget(state.possession[0],state.playerTeam[state.possession[0]]);
								state.setAction(state.possession[0],state.stateFall);
								pendingAction=1;
								if(state.random(100)>90){
									state.acceleration[state.possession[0]]=200;
									state.injured[state.possession[0]]=1;
									sendOff(player,team);
								}
							}
						}
					}
					// A diving player shoots at once (code 0, power 24) instead of carrying.
					if(state.action[player]==state.actDive){
						state.facingX[player]=state.sign(state.teamDirection[state.playerTeam[player]]);
						state.lastTouch[0]=player;
						state.possession[0]=player;
						if(state.velZ[player]>0) state.velZ[player]=-1;
						state.velX[player]=state.velX[player]>>3;
						doKick(player,0,team,24);
						state.velZ[player]=state.velZ[player]>>1;
					} else {
						if(state.lastTouch[0]!=player) state.passCount=1;
						// Rushing into a fast puck (speed sum over 3500) deflects it: x is
						// reversed at two thirds, the puck is placed 128 ahead of him, and he gets
						// a 10-frame touch cooldown.
						if(state.action[player]==state.actRush && state.speedX[0]+state.speedY[0]>3500){
							state.velX[0]=-(state.velX[0]<<1)/3;
							state.posX[0]=state.posX[player]+(state.facingX[player]<<7);
							state.touchCooldown[player]=10;
							deflected=true;
						}
						// A catch holds the puck above the player (500 for a goalie, 850
						// otherwise) and zeroes its motion; a goalie outside his zone converts the
						// catch into possession.
						if(state.catchState[0]==player){
							if(state.role[player]==state.roleGoalie){
								if(!state.inOwnZone[player]){
									state.catchState[0]=0;
									state.possession[0]=player;
								}
								state.posZ[0]=state.posZ[player]+500;
							} else {
								state.posZ[0]=state.posZ[player]+850;
							}
							if(lastState==0) carryBall(player);
							state.velX[0]=0;
							state.velZ[0]=0;
							state.velY[0]=0;
							state.speedX[0]=0;
							state.speedZ[0]=0;
							state.speedY[0]=0;
						} else if(!deflected && ((lastState==0)&(state.action[player]!=state.actIdle))){
							carryBall(player);
							state.velX[0]=state.velX[player]>>1;
							state.velY[0]=state.velY[player]>>1;
							state.speedX[0]=state.abs(state.velX[0]);
							state.speedY[0]=state.abs(state.velY[0]);
						}
						// flagged tells the main loop a touch happened this frame; during a
						// restart pendingReset lets the cooldown run down.
						state.kickTarget[0]=0;
						flagged=true;
						if(lastState!=0) pendingReset=true;
					}
					// User teams switch to the player nearest the puck.
					if((state.controlledPlayer[team]==-2)|(state.controlledPlayer[team]!=-1)) updateTargetLink(team,false);
					// Records holder and last toucher and restarts the idle count.
					state.lastTouch[0]=player;
					state.possession[0]=player;
					idleFrames=0;
				}
			}
			return;
		}
		state.touchCooldown[player]--;
	}
}



// Builds a clock text from the fields "from".."to" (1 minutes, 2 seconds, 3 hundredths)
final String formatTime(long time,int from,int to){
	// Splits milliseconds into fields and pads each to two digits: 83456 gives 01, 23 and 45, so
	// fields 1 to 2 read 01:23.
	long minutes=time/60000L;
	long rest=time-minutes*60000L;
	long seconds=rest/1000L;
	long hundredths=(rest-seconds*1000L)/10L;
	String s="";
	String mm;
	if(minutes<10L) mm="0"+minutes; else mm=""+minutes;
	String ss;
	if(seconds<10L) ss="0"+seconds; else ss=""+seconds;
	String hh;
	if(hundredths<10L) hh="0"+hundredths; else hh=""+hundredths;
	// Each field is added if it lies within from..to, with a colon only when a later field
	// follows.
	if((from<=1)&(to>=1)){
		s=s+mm;
		if(to>1) s=s+":";
	}
	if((from<=2)&(to>=2)){
		s=s+ss;
		if(to>2) s=s+":";
	}
	if((from<=3)&(to>=3)){
		s=s+hh;
		if(to>3) s=s+":";
	}
	return s;
}



final void skateToBall(int player,int ticks){
	// actRush with actionTimer set: moveObject skips friction while the timer runs.
	state.setAction(player,state.actRush);
	state.actionTimer[player]=ticks;
	// The target is the puck plus a sixteenth of its velocity; the velocity is normalized to
	// length 1024, so offset (300, 400) gives (614, 819).
	int t_x=state.posX[0]+(state.velX[0]>>4)-state.posX[player];
	int t_y=state.posY[0]+(state.velY[0]>>4)-state.posY[player];
	int t_l=HockeyCanvas.sqrt((long)(t_x*t_x+t_y*t_y));
	state.velX[player]=(t_x<<10)/t_l;
	state.velY[player]=(t_y<<10)/t_l;
}



// Swaps two roster entries of a team
final void swapPlayers(int team,int first,int second){
	// Every parallel roster array is swapped field by field; a roster array added later must be
	// added here, or rows would mix two players.
	int rating=state.rosterRating[team][first];
	int penalties=state.rosterPenalties[team][first];
	int attack=state.rosterAttack[team][first];
	int defense=state.rosterDefense[team][first];
	int stamina=state.rosterStamina[team][first];
	int number=state.rosterNumber[team][first];
	int injured=state.rosterInjured[team][first];
	int penalties2=state.rosterPenaltyCount[team][first];
	int injured2=state.rosterInjury[team][first];
	String name=state.rosterName[team][first];
	String role=state.playerRoles[team][first];
	boolean substituted=state.substituted[team][first];
	boolean substituteIn=state.substituteIn[team][first];
	state.rosterRating[team][first]=state.rosterRating[team][second];
	state.rosterPenalties[team][first]=state.rosterPenalties[team][second];
	state.rosterAttack[team][first]=state.rosterAttack[team][second];
	state.rosterDefense[team][first]=state.rosterDefense[team][second];
	state.rosterStamina[team][first]=state.rosterStamina[team][second];
	state.rosterNumber[team][first]=state.rosterNumber[team][second];
	state.rosterInjured[team][first]=state.rosterInjured[team][second];
	state.rosterPenaltyCount[team][first]=state.rosterPenaltyCount[team][second];
	state.rosterInjury[team][first]=state.rosterInjury[team][second];
	state.rosterName[team][first]=state.rosterName[team][second];
	state.playerRoles[team][first]=state.playerRoles[team][second];
	state.substituted[team][first]=state.substituted[team][second];
	state.substituteIn[team][first]=state.substituteIn[team][second];
	state.rosterRating[team][second]=rating;
	state.rosterPenalties[team][second]=penalties;
	state.rosterAttack[team][second]=attack;
	state.rosterDefense[team][second]=defense;
	state.rosterStamina[team][second]=stamina;
	state.rosterNumber[team][second]=number;
	state.rosterInjured[team][second]=injured;
	state.rosterPenaltyCount[team][second]=penalties2;
	state.rosterInjury[team][second]=injured2;
	state.rosterName[team][second]=name;
	state.playerRoles[team][second]=role;
	state.substituted[team][second]=substituted;
	state.substituteIn[team][second]=substituteIn;
}



final int distanceBetween(int first,int second){
	// Half the Manhattan distance, since >> binds looser than +; dx 300 and dy -100 give 200.
	return state.abs(state.posX[first]-state.posX[second])+state.abs(state.posY[first]-state.posY[second])>>1;
}



// Finds the two nearest team mates of a player, optionally only those ahead of him or close by
final void findPassCandidates(int player,int team,boolean ahead,boolean closeOnly){
	// Only slots 1–6 of each team are searched, the ones playMatch2 leaves active.
	int first=1;
	int last=6;
	if(team==1){
		first=12;
		last=17;
	}
	state.firstMate[player]=0;
	state.secondMate[player]=0;
	int dirX=0;
	int dirY=0;
	// With ahead set, mates must lie on the side the player faces on each axis; an axis whose
	// facing sign is 0 allows both sides.
	if(ahead){
		dirX=state.sign(state.facingX[player]);
		dirY=state.sign(state.faceY[player]);
	}
	// The starting values are replaced by the first candidate anyway, because an empty firstMate
	// always accepts.
	int best=state.rinkHalfWidth;
	int secondBest=state.rinkHalfWidth;
	for(int mate=first; mate<=last; mate++){
		if(mate!=player && state.active[mate] & state.role[mate]!=state.roleGoalie && (state.posX[mate]-state.posX[player])*dirX>=0
				&& (state.posY[mate]-state.posY[player])*dirY>=0){
			int dist=state.abs(state.posX[mate]-state.posX[player])+state.abs(state.posY[mate]-state.posY[player])>>1;
			// closeOnly keeps only mates nearer than goalOffset.
			if((!closeOnly)|(dist<state.goalOffset)){
				// Keeps the two nearest; a new best pushes the old best to second.
				if((dist<best)|(state.firstMate[player]==0)){
					state.secondMate[player]=state.firstMate[player];
					state.firstMate[player]=mate;
					best=dist;
				} else if((dist<secondBest)|(state.secondMate[player]==0)){
					state.secondMate[player]=mate;
					secondBest=dist;
				}
			}
		}
	}
}



// Passes to a mate, or only returns the mate when queryOnly is set
final int pickPassTarget(int player,int team,boolean preferSecond,boolean queryOnly){
	// preferSecond tries the second mate first (power 20), then the first (12). Otherwise the
	// first is tried at 18, then the second at 12. With no mate, code 0 shoots at goal. queryOnly
	// returns the choice without kicking; after a kick the result is 0.
	if(preferSecond){
		if(state.secondMate[player]!=0){
			if(queryOnly) return state.secondMate[player];
			doKick(player,state.secondMate[player],team,20);
		} else if(state.firstMate[player]!=0){
			if(queryOnly) return state.firstMate[player];
			doKick(player,state.firstMate[player],team,12);
		} else {
			if(queryOnly) return 0;
			doKick(player,0,team,20);
		}
	} else if(state.firstMate[player]!=0){
		if(queryOnly) return state.firstMate[player];
		doKick(player,state.firstMate[player],team,18);
	} else if(state.secondMate[player]!=0){
		if(queryOnly) return state.secondMate[player];
		doKick(player,state.secondMate[player],team,12);
	} else {
		if(queryOnly) return 0;
		doKick(player,0,team,18);
	}
	return 0;
}



// Keeps the puck on the player's stick
final void carryBall(int player){
	// 64 ahead along the facing, 2 lower in y.
	state.posX[0]=state.posX[player]+(state.facingX[player]<<6);
	state.posY[0]=state.posY[player]+(state.faceY[player]<<6)-2;
}



final void coverGoal(int player,int team){
	// Own goal line at -(rinkHalfWidth-goalOffset) along the attack direction, with an eighth of
	// the puck's y.
	state.targetX[player]=-((state.rinkHalfWidth-state.goalOffset)*state.teamDirection[team]);
	state.targetY[player]=state.posY[0]>>3;
}



final void sendOff(int player,int team){
	// Penalizes only while the team has more than 5 active players. The timer, 180033 times
	// 1+random(3), is counted down by the match clock step.
	if(countActivePlayers(team)>5){
		state.penaltyCount[player]++;
		state.penalizedPlayer=player;
		state.penaltyTimer[player]=180033*(1+state.random(3));
	}
}



final void applyPush(int obj,int team){
	// Between 4 and 9 idle frames, the last toucher's stick direction nudges the puck by 256 on
	// the axis where it moves slower.
	if(idleFrames>3 && idleFrames<10){
		if(state.speedY[obj]>state.speedX[obj]){
			state.velX[obj]+=state.sign(state.dirX[state.lastTouch[0]])<<8;
		} else {
			state.velY[obj]+=state.sign(state.dirY[state.lastTouch[0]])<<8;
		}
	}
	// Then user control is re-checked and the puck integrated; playMatch2 calls this for the puck
	// every frame.
	clearTarget(0);
	clearTarget(1);
	moveObject(obj,team);
}



final void updateCamera(int target){
	// Camera speed is a quarter of the offset to the target, limited to 300, and its height eases
	// by a quarter toward -24000. The position is clamped before the speed is added, so it may
	// overshoot by up to 300 per frame.
	state.cameraVelX=state.posX[target]-state.cameraX>>2;
	state.cameraVelY=state.posY[target]-state.cameraY>>2;
	state.cameraHeight+=-24000-state.cameraHeight>>2;
	if(state.cameraVelX>300) state.cameraVelX=300;
	if(state.cameraVelX<-300) state.cameraVelX=-300;
	if(state.cameraVelY>300) state.cameraVelY=300;
	if(state.cameraVelY<-300) state.cameraVelY=-300;
	if(state.cameraX<-state.rinkHalfWidth+state.goalOffset) state.cameraX=-state.rinkHalfWidth+state.goalOffset;
	if(state.cameraX>state.rinkHalfWidth-state.goalOffset) state.cameraX=state.rinkHalfWidth-state.goalOffset;
	// The rinkHalfHeight terms cancel, leaving goalDepth+128 as the lower y limit.
	if(state.cameraY<-state.rinkHalfHeight+state.rinkHalfHeight+state.goalDepth+128) state.cameraY=-state.rinkHalfHeight+state.rinkHalfHeight+state.goalDepth+128;
	if(state.cameraY>state.goalOffset-state.goalDepth+200) state.cameraY=state.goalOffset-state.goalDepth+200;
	state.cameraX+=state.cameraVelX;
	state.cameraY+=state.cameraVelY;
}



// Integrates position, applies ice friction and gravity
final void moveObject(int obj,int team){
	// Off-screen objects move twice as far per frame. Off-screen players are updated only every
	// other frame (see updateTeam), so they cover about the same ground.
	if(state.onScreen[obj]){
		state.posX[obj]+=state.velX[obj]>>5;
		state.posZ[obj]+=state.velZ[obj]>>5;
		state.posY[obj]+=state.velY[obj]>>5;
	} else {
		state.posX[obj]+=state.velX[obj]>>4;
		state.posZ[obj]+=state.velZ[obj]>>4;
		state.posY[obj]+=state.velY[obj]>>4;
	}
	// A running action timer suspends friction, so rushes and checks keep their speed.
	if(state.actionTimer[obj]>0) state.actionTimer[obj]--;
	if(state.posZ[obj]<=0){
		// The puck's direction slots are cleared on the ice, so friction treats it as coasting.
		if(obj==0){
			state.dirX[obj]=0;
			state.dirY[obj]=0;
		}
		state.posZ[obj]=0;
		// Friction removes a sixteenth, plus 16 more when the stick does not push with the motion.
		// velX 1000 with the stick pulling back drops by 62+16 to 922.
		if(state.actionTimer[obj]<1){
			state.velX[obj]-=(state.velX[obj]>>4)+(state.sign(state.sign(state.velX[obj])-state.sign(state.dirX[obj]))<<4);
			state.velY[obj]-=(state.velY[obj]>>4)+(state.sign(state.sign(state.velY[obj])-state.sign(state.dirY[obj]))<<4);
		}
		// Landing bounces with half the vertical speed.
		state.velZ[obj]=-(state.velZ[obj]>>1);
		state.speedX[obj]=state.abs(state.velX[obj]);
		state.speedZ[obj]=state.abs(state.velZ[obj]);
		state.speedY[obj]=state.abs(state.velY[obj]);
		// Speeds below 64 (horizontal) or 512 (vertical) snap to 0, so objects settle.
		if(state.speedX[obj]<64){
			state.velX[obj]=0;
			state.speedX[obj]=0;
		}
		if(state.speedY[obj]<64){
			state.velY[obj]=0;
			state.speedY[obj]=0;
		}
		if(state.speedZ[obj]<512){
			state.velZ[obj]=0;
			state.speedZ[obj]=0;
		}
	} else {
		// In the air, gravity removes 800 per frame.
		state.velZ[obj]-=800;
		state.speedZ[obj]=state.abs(state.velZ[obj]);
	}
	// The on-screen box is 1550 by 2650 around the camera; it sets the move scale and whether
	// updateTeam runs the player every frame.
	state.onScreen[obj]=state.abs(state.posX[obj]-state.cameraX)<1550 & state.abs(state.posY[obj]-state.cameraY)<2650;
}



// Accelerates a player along his stick direction while on the ice
final void skate(int player){
	// Goalie acceleration is reset each frame: 40 on penalty shots, 200 at centre face-offs, 80
	// otherwise.
	if(state.role[player]==state.roleGoalie){
		if(state.penaltyShot) state.acceleration[player]=40;
		else if(state.centerFaceoff) state.acceleration[player]=200;
		else state.acceleration[player]=80;
	}
	// Only on the ice: a stick direction adds the player's acceleration on each axis.
	if(state.posZ[player]<=1){
		if(state.dirX[player]>0) state.velX[player]+=state.acceleration[player];
		else if(state.dirX[player]<0) state.velX[player]-=state.acceleration[player];
		if(state.dirY[player]>0){
			state.velY[player]+=state.acceleration[player];
			return;
		}
		if(state.dirY[player]<0) state.velY[player]-=state.acceleration[player];
	}
}



final void updateTeam(int team,int first,int last){
	// Object 23 alone only gets puck offsets with a quarter-velocity lead; teams are ranked by
	// aiSetup.
	if(first==23){
		for(int p=first; p<=last; p++){
			state.ballDX[p]=state.posX[0]+(state.velX[0]>>2)-state.posX[p];
			state.ballDY[p]=state.posY[0]+(state.velY[0]>>2)-state.posY[p];
		}
	} else {
		aiSetup(team,first,last);
	}
	for(int p=first; p<=last; p++){
		// && binds looser than |, so active players run when on screen or when it is this team's
		// frame.
		if(state.onScreen[p] | sideIndex==team && state.active[p]){
			updateSkater(p,team);
			moveObject(p,team);
		}
	}
}



final void drawHud(){
	state.buffer.setColor(255,200,64);
	state.buffer.fillRoundRect(8,7,69,state.headerHeight+6,5,50);
	state.buffer.setColor(10,10,100);
	state.setFont(64,1,8);
	// The team with positive direction is shown first, to the left of the score.
	if(state.teamDirection[0]<0){
		state.drawFlag(state.teamBadge[1],10,8,0);
		state.drawText(1,43,15,state.score[1]+" - "+state.score[0],0);
		state.drawFlag(state.teamBadge[0],60,8,0);
	} else {
		state.drawFlag(state.teamBadge[0],10,8,0);
		state.drawText(1,43,15,state.score[0]+" - "+state.score[1],0);
		state.drawFlag(state.teamBadge[1],60,8,0);
	}
	// Clock label: shootout text, overtime time, stoppage time with its prefix, or period and
	// time.
	if(state.shootout){
		state.buffer.setColor(10,10,100);
		state.drawText(1,state.screenWidth-5,15,state.texts[85],-1);
	} else if(state.overtime){
		state.buffer.setColor(10,10,100);
		state.drawText(1,state.screenWidth-5,15,(state.period%2+1)+" "+formatTime((long)state.matchTime,1,2),-1);
		state.buffer.setColor(255,30,30);
	} else if(state.inStoppage){
		state.buffer.setColor(255,0,0);
		state.drawText(1,state.screenWidth-5,15,state.texts[87]+" "+(state.period%2+1)+" "+formatTime((long)state.matchTime,1,2),-1);
	} else {
		state.buffer.setColor(10,10,100);
		state.drawText(1,state.screenWidth-5,15,(state.period%3+1)+"-"+formatTime((long)state.matchTime,1,2),-1);
	}
	state.setFont(64,1,0);
	state.drawMessage();
	state.setFont(64,0,8);
	int shown=0;
	// A pending substitution shows the count and the out/in shirt numbers; substitution stores
	// 1-based roster rows, hence the -1.
	if((state.substitution[0][1]>0)|(state.substitution[1][1]>0)){
		state.buffer.setColor(255,255,255);
		String s="";
		if(state.substitution[0][1]>0){
			s="S"+state.substitution[0][2]+":"+state.rosterNumber[0][state.substitution[0][0]-1]+"/"+state.rosterNumber[0][state.substitution[0][1]-1];
		} else if(state.substitution[1][1]>0){
			s="S"+state.substitution[1][2]+":"+state.rosterNumber[1][state.substitution[1][0]-1]+"/"+state.rosterNumber[1][state.substitution[1][1]-1];
		}
		state.drawText(1,state.screenWidth-5,state.screenHeight-state.bottomMargin-5,s,-1);
		checkSubstitution();
	}
	// The name line shows the player leaving for a substitution, else the penalized player with a
	// team message, else the last toucher, together with goal or face-off indicators.
	if(state.subInSlot>0){
		shown=state.subOutPlayer;
	} else if(state.penalizedPlayer>0){
		shown=state.penalizedPlayer;
		if(state.playerTeam[shown]==0) overlayText=" "+state.texts[88];
		else overlayText=" "+state.texts[89];
	}
	if(shown==0){
		overlayText="";
		if((state.abs(state.goalSide)==1)&(state.matchTime>0)) state.showIndicator(state.indicatorGoal);
		if(((state.abs(playState)==4)|(state.matchTime==0))&(!state.centerFaceoff)) state.showIndicator(state.indicatorFaceoff);
		shown=state.lastTouch[0];
	}
	if(shown!=0){
		// Substitution: the incoming player with a green arrow, the outgoing one above with a red
		// arrow.
		if(state.subInSlot!=0){
			overlayText="";
			int y=state.screenHeight-5-state.bottomMargin;
			int team=state.playerTeam[shown];
			state.buffer.setColor(255,255,255);
			state.drawText(1,15,y,state.rosterNumber[team][state.substitution[team][1]-1]+" "+state.rosterName[team][state.substitution[team][1]-1]+overlayText,1);
			state.buffer.setColor(0,255,0);
			state.drawArrow(1,13,y);
			int y2=y-state.textHeight;
			state.buffer.setColor(255,255,255);
			state.drawText(1,15,y2,state.rosterNumber[team][state.substitution[team][0]-1]+" "+state.rosterName[team][state.substitution[team][0]-1]+overlayText,1);
			state.buffer.setColor(255,0,0);
			state.drawArrow(-1,0,y2);
		} else if(state.penalizedPlayer==0){
			state.setFont(64,0,8);
			state.buffer.setColor(10,10,100);
			state.drawText(0,5,state.screenHeight-5-state.bottomMargin,state.number[shown]+" "+state.name[shown]+overlayText,1);
		} else {
			state.buffer.setColor(255,30,30);
			state.drawText(1,5,state.screenHeight-5-state.bottomMargin,state.number[shown]+" "+state.name[shown],1);
			state.buffer.setColor(255,140,30);
			state.drawText(1,state.screenWidth/2,state.screenHeight-5-state.bottomMargin-state.getFontHeight()-4,overlayText.toUpperCase(),0);
		}
	}
	// Five boxes per team, all outlined; taken shots are filled green for goals and red for
	// misses.
	if(state.shootout){
		state.buffer.translate(state.screenWidth-45,0);
		for(int t=0; t<2; t++){
			for(int k=0; k<5; k++){
				if(k<state.shotsTaken[t]){
					if(state.shotResults[t][k]) state.buffer.setColor(0,255,0);
					else state.buffer.setColor(255,0,0);
					state.drawShape(2,k<<3,(state.textHeight<<1)+(t<<3),6,4);
				}
				state.buffer.setColor(0);
				state.drawShape(1,k<<3,(state.textHeight<<1)+(t<<3),6,4);
			}
		}
		state.buffer.translate(-state.screenWidth+45,0);
	}
}



// Shot power bar above the player
final void drawShotPower(int player){
	// A green full bar below 15, where a release outside penalty shots passes; above that a red
	// bar grows 2 per point. Charging caps at 30: 24 gives width 28, and 30 the full 40.
	if(state.shotPower[player]>0){
		if(state.shotPower[player]<15){
			state.buffer.setColor(0,255,0);
			state.drawShape(2,state.screenX[player]-20,state.screenY[player]-35,40,4);
		} else {
			state.buffer.setColor(255,0,0);
			state.drawShape(2,state.screenX[player]-20,state.screenY[player]-35,10+(state.shotPower[player]-15<<1),4);
		}
		state.buffer.setColor(0,0,0);
		state.drawShape(1,state.screenX[player]-20,state.screenY[player]-35,40,4);
	}
}



// Lines the teams up for a face-off
final void startCupRound(int type){
int i, j;
// Any pending substitution is picked up, and both tactics are reloaded, which also re-rolls their
// random spread.
checkSubstitution();
loadTactics(0);loadTactics(1);
// j is how far the AI team trails; timeLimit = 50 - 4*(difficulty+j). Difficulty 3 gives 38, and
// trailing by 2 gives 30.
j=0; if(state.controlledPlayer[0]==-1) j=state.score[1]-state.score[0]; else      if(state.controlledPlayer[1]==-1) j=state.score[0]-state.score[1];
timeLimit=50-((state.difficulty+j)<<2);	
stallFrames=0;
// 60 frames of cooldown before anyone can kick.
cooldown=60;
pendingReset=true;

// A goal leaves goalSide at ±1, so lastState becomes ±10, which playMatch2 reads as a centre
// face-off.
lastState=(10*state.goalSide);
state.goalSide=0;
playState=0;
pendingAction=0;

state.penalizedPlayer=0;

lastKicker=0;
restTimer=0;


// Puck at (0, 250), at rest.
state.posX[0] =0;
state.posZ[0] =0;
state.posY[0] =250;
state.velX[0] =0;
state.velZ[0] =0;
state.velY[0] =0;

resetPlayers();

playState=(4*state.goalSide);

for(j=0; j<=1; j++)
	{

// User teams re-pick their player at the restart.
if(state.controlledPlayer[j]!=-1) state.controlledPlayer[j]=-2;

// Type 1 scatters each team around the centre line by slot; type 2 uses formation spots forced
// into the team's own half.
if(type==1)
{
for(i=1; i<12; i++)
{
	state.posX[i+(11*j)] =    (((state.random(10)-5)<<5));        state.posY[i+(11*j)] =-state.goalOffset-(state.slot[i]<<7)+((state.random(10)-5)<<5);
	state.setAction(i+(11*j),state.actIdle);
}
}
else if(type==2)
{
for(i=1; i<12; i++)
{ state.posX[i+(11*j)] = state.formationX[j][i]; state.posY[i+(11*j)] = state.formationY[j][i];     state.velX[i+(11*j)] = 0;
state.velY[i+(11*j)] = 0; state.dirX[i+(11*j)] = 0; state.dirY[i+(11*j)] = 0;

	if(state.posX[i+(11*j)]*state.teamDirection[j]>0) state.posX[i+(11*j)] =- state.posX[i+(11*j)] ; 
	
	state.setAction(i+(11*j),state.actIdle);
}
}

// For the team whose end matches the goal side, goalieSlot becomes its highest active slot up to
// 6; the restartTaker set here is replaced by the marker below.
if ((state.sign(lastState))==(-state.teamDirection[j]))
{

goalieSlot=6;
while(!state.active[goalieSlot+(11*j)] ) goalieSlot--;
state.restartTaker[0]=(goalieSlot+(11*j));
if(type==1) 
state.posY[(goalieSlot+(11*j))] =-state.rinkHalfWidth+state.goalOffset; 
} 

}
state.posZ[0] =0; 
state.posX[23] = state.posX[0];
state.posY[23] = state.posY[0]+(state.goalDepth>>1);
// The marker (23) stands goalDepth/2 above the puck and takes the restart, which updateReferee
// then runs.
state.restartTaker[0]=23;
}



// Puts the puck back into play after a stoppage
final void placeKickoff(){

int kickDir; int kickIdx=0;
resetPlayers();
canMove=true;
	
// The restart goes to the team that did not touch the puck last.
kickDir=1-state.playerTeam[state.lastTouch[0]];

state.catchState[0]=0;
state.possession[0]=0;


// Kind 1: a random skater of that team, or its nearest non-goalie, takes it near the boards at the
// saved x; the loop only ends on an active index.
if(state.abs(playState)==1) {
		while(!state.active[kickIdx] | kickIdx==0  )
	{
			kickIdx=2+(kickDir*11)+state.random(7);
			if(state.nearest[kickDir][2]!=0 && state.role[state.nearest[kickDir][2]]!=state.roleGoalie) kickIdx=state.nearest[kickDir][2]; 
			if(state.nearest[kickDir][1]!=0 && state.role[state.nearest[kickDir][1]]!=state.roleGoalie) kickIdx=state.nearest[kickDir][1]; 
	}
state.posX[0]=(savedX); state.posZ[0] =0; state.posY[0]=(state.rinkHalfHeight-32)*state.sign(state.posY[0]);
	}

// Kind 2: the goalie of the team whose end the puck is in restarts from the net corner, with
// pickups disabled.
if(state.abs(playState)==2) {
													
if(state.teamDirection[0]==state.sign(state.posX[0])) kickDir=1; else     kickDir=0;
													kickIdx=1+(kickDir*11);
								state.posX[0]=(state.sign(savedX)*(state.rinkHalfWidth-state.creaseRadius)); state.posZ[0]=0; state.posY[0]=(state.sign(savedY)*(state.creaseRadius-64));
								canMove=false;
                }
	
// Kind 4: the puck goes to the saved x, limited to the face-off zone, on the face-off line of its
// half; the marker takes it.
if(state.abs(playState)==4) {

	while(!state.active[kickIdx] | kickIdx==0  )
		{
		kickIdx=2+(kickDir*11)+state.random(7);
		if(state.nearest[kickDir][2]!=0 && state.role[state.nearest[kickDir][2]]!=state.roleGoalie) kickIdx=state.nearest[kickDir][2]; 
		if(state.nearest[kickDir][1]!=0 && state.role[state.nearest[kickDir][1]]!=state.roleGoalie) kickIdx=state.nearest[kickDir][1]; 
		}

	if( state.abs(savedX) < (state.rinkHalfWidth-state.goalOffset-state.creaseRadius) ) state.posX[0]=( savedX );
	else  state.posX[0]=((state.rinkHalfWidth-state.goalOffset-state.creaseRadius)*state.sign(savedX));
	
	state.posZ[0] =0; state.posY[0] =state.sign(savedY)*state.abs(state.rinkHalfHeight-state.faceoffOffset);
	state.restartTaker[0]=23;kickIdx=23;
}
	

// Kind 5, a penalty shot: everyone is stopped and shooters cycle through slots 2–6 by shots taken.
// The puck sits goalDepth/2 into the shooter's attack half, the defending goalie in his net and
// the shooter beside the puck.
if(state.abs(playState)==5) {

	resetSpeedTable();
	int s_idx=(state.shotsTaken[kickDir]);
	while(!state.active[kickIdx] | kickIdx==0  )
	{
		if(s_idx>4) s_idx=0;
		kickIdx=2+(kickDir*11)+s_idx;

		if(state.nearest[kickDir][2]!=0 && state.role[state.nearest[kickDir][2]]!=state.roleGoalie) kickIdx=state.nearest[kickDir][2];
		if(state.nearest[kickDir][1]!=0 && state.role[state.nearest[kickDir][1]]!=state.roleGoalie) kickIdx=state.nearest[kickDir][1]; s_idx++;
	}
	
	state.posX[0]=(state.teamDirection[kickDir]*state.goalDepth>>1); state.posZ[0] =0; state.posY[0] =0; state.posX[1+((1-kickDir)*11)] =(state.rinkHalfWidth-state.goalOffset-state.goalDepth)*state.teamDirection[kickDir];                   state.posZ[1+((1-kickDir)*11)] =0; state.posY[1+((1-kickDir)*11)] =0;
	state.posX[kickIdx]=(state.posX[0]); state.posZ[kickIdx] =0; state.posY[kickIdx] =state.posY[0]+(state.sign(state.posY[0])<<6);
}


if(state.controlledPlayer[0]>-1) state.controlledPlayer[0]=-2;
if(state.controlledPlayer[1]>-1) state.controlledPlayer[1]=-2;
state.velX[0]=0;
 state.velZ[0]=0;
state.velY[0]=0;
state.posZ[0]=0; 
// The chosen index becomes the restart taker, and lastState keeps the kind, so playMatch2 knows
// the restart type until the puck is played.
state.restartTaker[0]=kickIdx;
state.setAction(kickIdx,state.actIdle);
state.possession[kickIdx]=0; 
lastState=playState;

playState=0;
pendingAction=0;

// 4 frames of cooldown, counted down because pendingReset is set.
cooldown=4;
pendingReset=true;

}



final void spawnPlayer(int plType,int kickIdx,int kickDir, int px, int py){
        // plType is the team (slot = index - 11*team); the third argument picks sprite image
        // 10+2*value.
        state.acceleration[kickIdx] = 300;

    state.spriteImage[kickIdx] = 10+(kickDir*2);
    state.slot[kickIdx] = kickIdx-(plType*11);
	
   // The initial depth rank is the index itself, which keeps depth a permutation for sortDepth.
   state.depth[kickIdx] = kickIdx;
	
    state.posX[kickIdx] = px; state.posZ[kickIdx] =0; state.posY[kickIdx] = py;
    state.velX[kickIdx] = 0;state.velZ[kickIdx] = 0;state.velY[kickIdx] = 0;
	
    state.speedX[kickIdx] = 0;state.speedZ[kickIdx] = 0; state.speedY[kickIdx] = 0;
	
    state.facingX[kickIdx] = state.teamDirection[plType];    state.faceZ[kickIdx] = 0;  state.faceY[kickIdx] = 0;
	
    state.frame[kickIdx] = 0;    state.frameTime[kickIdx] = 0;    state.action[kickIdx] = state.actIdle;
	
    state.charging[kickIdx] = 0;state.shotPower[kickIdx] = 0; 

    state.playerTeam[kickIdx] = plType;state.active[kickIdx] = true;  
    state.spriteTick[kickIdx] = state.tickCount;

		state.setAction(kickIdx, 0);

}



final void showSplash(String _filename, int _ms) { 	Image startImgInteyn;
	// If the image cannot be loaded, the splash is skipped.
	try { startImgInteyn=Image.createImage(_filename); 	}  	catch(IOException e) { 	System.out.println("Error: "+_filename); 		return; 	}
	long startMS = System.currentTimeMillis();
	startImgInteyn.getHeight();
    int iix=(state.centerX)    - startImgInteyn.getWidth()/2;    int iiy=state.centerY;
	state.buffer.setColor(0, 0, 0); 	state.buffer.fillRect(0, 0, state.screenWidth,state.screenHeight);
	do{
		int actualMS = (int)(System.currentTimeMillis()-startMS);
		// percent equals the elapsed ms capped at 1000, so the logo opens over the first second to
		// 1000/1050 of its height; 84 rows at 500 ms show 40.
		int percent = actualMS*1000 / 1000;	if(percent>1000) percent=1000;
        int imgHeight = (startImgInteyn.getHeight()*percent)/1050;
        
	state.buffer.fillRect( 0,iiy-imgHeight,  state.screenWidth,  (imgHeight*2)+2 ); state.buffer.setClip(0,iiy-imgHeight,state.screenWidth,imgHeight); 
    state.buffer.drawImage(startImgInteyn,iix,iiy-imgHeight,20);
	
	// Wavy mirrored reflection below the logo
	for(int i=0; i<imgHeight; i+=2) {

       // Every second row draws one line of the logo below, shifted by cos divided by a factor
       // falling from 20 to no less than 5. i stays below imgHeight, so the division never sees 0.
       state.buffer.setClip(0,iiy+i,state.screenWidth,1);
       
      state.buffer.drawImage(startImgInteyn,iix+(state.cos( (((actualMS/4)+(i*100) )%360) )  / (20-i*16/imgHeight)), iiy-imgHeight+(i*2)+1,20);
	}
 
	state.buffer.setClip(0,0,state.screenWidth,state.screenHeight);
	state.flush(); 
	}
                            while((System.currentTimeMillis()-startMS) < _ms);
        System.gc(); 
}



final void aimShot(int _startIdx,int _direction) {
// Marks the team's turnover timer and starts a low hop toward the puck, predicted a sixty-fourth
// of its velocity ahead, with the offset scaled by 16.
state.turnoverTimer[_direction]=10;
 state.velZ[_startIdx]=100;
 state.posZ[_startIdx]=10;


state.velX[_startIdx]=(state.posX[0]+(state.velX[0]>>6)-state.posX[_startIdx])<<4;        
state.velY[_startIdx]=(state.posY[0]+(state.velY[0]>>6)-state.posY[_startIdx])<<4;

state.facingX[_startIdx]=state.sign(state.velX[_startIdx]);
state.faceY[_startIdx]=state.sign(state.velY[_startIdx]); 

state.speedX[_startIdx]=state.abs(state.velX[_startIdx]);
state.speedZ[_startIdx]=state.abs(state.velZ[_startIdx]);
state.speedY[_startIdx]=state.abs(state.velY[_startIdx]);


}



// Keyboard control of the player steered by the user
final void controlUserPlayer(int _startIdx,int _direction) {
// Each arrow adds 2 toward its side while below 2, and a press against the current sign jumps
// straight to ±2; refreshPlayerPos then records the axis and applies the assist.
if(state.isKeyDown(state.boundKeyRight)){if(state.dirX[_startIdx]<2)
{state.dirX[_startIdx]=state.dirX[_startIdx]+2; 									
	if(state.dirX[_startIdx]<0)         state.dirX[_startIdx]=2;}refreshPlayerPos(0,_startIdx);}
if(state.isKeyDown(state.boundKeyLeft)){if(state.dirX[_startIdx]>-2) 
{state.dirX[_startIdx]=(state.dirX[_startIdx])-2; 
	if(state.dirX[_startIdx]>0)         state.dirX[_startIdx]=-2;}refreshPlayerPos(0,_startIdx);}
if(state.isKeyDown(state.boundKeyUp)){if(state.dirY[_startIdx]<2){state.dirY[_startIdx]=(state.dirY[_startIdx])+2; 

if(state.dirY[_startIdx]<0)
         state.dirY[_startIdx]=2;}refreshPlayerPos(1,_startIdx);}
if(state.isKeyDown(state.boundKeyDown)){if(state.dirY[_startIdx]>-2)    {state.dirY[_startIdx]=state.dirY[_startIdx]-2; 

if(state.dirY[_startIdx]>0)         state.dirY[_startIdx]=-2;}refreshPlayerPos(1,_startIdx);}

// fireHeld is rebuilt each frame; updateSkater decays directions only when it is false.
state.fireHeld[_startIdx]=false;
boolean b1=state.catchState[_startIdx]>maxTicks;
boolean b2=state.shotPower[_startIdx]<25;

// Charging: fire held, or a catch held longer than maxTicks while power is below 25, adds 6 per
// frame up to 30 (a flat 10 at centre face-offs).
if( (state.isKeyDown(state.boundKeyFire)   | (b1&b2)) & state.shotPower[_startIdx]<30 ) { 
    state.charging[_startIdx]=1; state.fireHeld[_startIdx]=true;  if(!state.centerFaceoff)state.shotPower[_startIdx]=state.shotPower[_startIdx] + 6;  else state.shotPower[_startIdx]=10;
}

// Release: charging was set while fire is no longer held.
if ( (state.charging[_startIdx]==1 ) )  
			if(((state.action[_startIdx]==state.actIdle)|(state.action[_startIdx]==state.actSkate)|(state.action[_startIdx]==state.actHold)) )
				{
						if(  (  (state.possession[0]==_startIdx) |  (state.catchState[0]==_startIdx) )   ) {
							if(!state.fireHeld[_startIdx])   {	
								if(( (state.restartTaker[0]==_startIdx) & (state.role[_startIdx]!=state.roleGoalie)  ))
									state.setAction(_startIdx,state.actIdle);
								// With the puck, a short press (below 15) passes, and a restart
								// taker during a restart just releases the restart. Otherwise he
								// shoots with power-5: four frames of 6 give 24, a power-19 lifted
								// shot.
								if(((state.shotPower[_startIdx]<15) & (!state.penaltyShot)) ) pickPassTarget(_startIdx,_direction,false,false);
								else
	
								if( ( (state.restartTaker[0]==_startIdx) & (lastState!=0)) ) {
									lastState=0;
									state.possession[0]=0;state.catchState[0]=0;
	
									if(state.penaltyShot) state.shootoutTimer=40;
								}	
								else {  doKick(_startIdx,-1,_direction,state.shotPower[_startIdx]-5);
                                    
                                    if( state.penaltyShot) state.shootoutTimer=15; 
}
								
								
								state.charging[_startIdx]=0; state.shotPower[_startIdx]=0;	}
							
						} else {
							// Without the puck: dive, check, or a speed burst of three extra skate
							// steps if on the ice and slow.
							state.evaluateTackle(_startIdx,_direction);	
							if( state.canGrab[_startIdx])kickBall(_startIdx,_direction); else if(state.canCheck[_startIdx])	bodyCheck(_startIdx,5); else 
							if((state.velZ[_startIdx]==0)&&(((state.speedX[_startIdx]+state.speedY[_startIdx])>>1)<1800))
							for(int i_ =1; i_<=3; i_++) skate(_startIdx);
							state.charging[_startIdx]=0; state.shotPower[_startIdx]=0;	}

}

  // The restart taker stays in hold or idle pose.
  if( ( state.restartTaker[0]==_startIdx)   )   if(state.catchState[0]==_startIdx) {state.setAction(_startIdx,state.actHold);}
	else state.setAction(_startIdx,state.actIdle);

}



final void loadAssets(boolean flg)
{
	// Load mode draws a loading screen and loads the match images. Each kit sheet is loaded right
	// after its palette is set, so team colours end up in slots 10 and 12 and the goalie sheet in
	// 11. The other mode drops the same slots.
	int i=64;
	
	if(flg){
	state.buffer.setColor(50, 50, 50); 	state.buffer.fillRect(0, 0, state.screenWidth, state.screenHeight);
	state.setFont(64,1,8); state.drawTitle("");
	state.drawTeamFlags( true, true);
	state.buffer.setColor(255, 255, 255);
	state.setFont(i,1,8);

	state.drawText(1, state.centerX - 15, state.centerY - 10, state.texts[state.teams[0]],-1); 	state.setFont(0,1,8);
	state.drawText(1, state.centerX + 15, state.centerY + 10, state.texts[state.teams[1]],1);
	state.setFont(i,1,0); 	state.buffer.setColor(255, 255, 0); 	state.drawText(1, state.centerX, state.centerY, state.texts[61],0);
	
	state.progressMax = 10;
    state.progress = 0;

	state.loadImage(15,"/pics/lights");
	state.loadImage(13,"/pics/center");
	state.loadImage(14,"/pics/shadow");
	
    state.loadImage(35,"/pics/injured");  	
    state.loadImage(40,"/pics/porta");  state.loadImage(41,"/pics/portaup"); 
    state.loadImage(46,"/pics/ball_01");

    state.usePalette=true;
	state.loadPalette("/data/player.pal"); 	state.setKitPalette(state.rgb(250, 170, 0),state.rgb(250, 170, 0),state.rgb(250, 200, 0),state.rgb(100, 100, 100));
	state.setPaletteEntry(10,0,0,0);

	
	state.drawEnabled = true;
	state.loadImage(11,"/pics/stripgk");	
	state.loadFrames(11,"/data/stripgk",1);
    state.loadPalette("/data/player.pal"); 	state.setKitPalette(state.shirtColors[0],state.stripeColors[0],state.pantsColors[0],state.socksColors[0]);
	state.setPaletteEntry(10,214,165,123);	
	state.loadImage(10,"/pics/strippla");	
	state.loadFrames(10,"/data/strippla",23);

	state.setKitPalette(state.shirtColors[1],state.stripeColors[1],state.pantsColors[1],state.socksColors[1]);
	state.setPaletteEntry(10,214,165,123);
	state.loadImage(12,"/pics/strippla");
	state.loadFrames(12,"/data/strippla",23);

	
	state.usePalette=false;
	state.progressEnabled=false;
}
else {
state.images[15]=null;	state.images[13]=null;	state.images[14]=null;
state.images[35]=null;
state.images[40]=null;state.images[41]=null;
state.images[46]=null;
state.images[10]=null;state.images[12]=null;	state.images[11]=null;

  System.gc(); 
}

}



final void loadMenuAssets(){
    // Loads only missing menu images.
    if(state.images[5]==null) state.loadImage(5,"/pics/aniball");
    if(state.images[16]==null) state.loadImage(16,"/pics/topmenu");
	
}



public final void appLoading()
{   
((Canvas)state).setFullScreenMode(true);
	
	// All layout works on a 176 by 204 screen.
	state.setScreenSize(176,204);
	state.resetInput(); state.initCanvas(); state.languageIndex=0; loadLanguage();    
    // Language 0 means nothing was stored, so language 1 is used and saved.
    if(state.languageIndex != 0) state.selectLanguage(state.languageIndex,true); else state.selectLanguage(1,true);
	saveLanguage();
	
	showSplash("/pics/microforum.png",3000);

    state.initMenus();

    midiExt=".mid"; midiType="audio/midi";
	state.initAudio();
    loadVolume();

	state.loadSound(1,"/sound/music"+ midiExt, midiType );
	state.initSoundPlayers();
	drawBannerAssets();

	state.computeTeamRatings();

	try { 
        state.players[1].prefetch(); } catch (Exception ex) {  }
        
	state.playSound(1,100,state.volume,100);
	
	// Main menu loop; matches run nested inside it through the menu handlers.
	while(!exitRequested){
		tickScreen();
	}
	
	state.resetDisplay(1,255,255,255,""); 
	destroyApp(false);
}



final void tickScreen(){
	
	// Draws the current screen, handles keys, then sleeps 100 ms.
	if(state.screen=="mainmenu"){ state.drawMainMenu();  } else
	 if(state.screen=="selectflag"){ state.drawFlagSelect();  } else
	if(state.screen=="matchoption"){ state.drawMatchOptions();  } else
	if(state.screen=="matchmenu"){ state.drawMatchMenu();  } else
	if(state.screen=="formation"){ state.drawFormation();  } else
	if(state.screen=="cup_selectflag"){ state.drawCupSelect();  } else
    if(state.screen=="eurocup"){ state.drawCupTable();  } else
    if(state.screen=="options"){ state.drawOptions();  }  else
    if(state.screen=="losercup"){ state.drawLoserScreen(state.userTeam);  } else
    if(state.screen=="winnercup"){ state.drawWinnerScreen(state.userTeam);  }

	handleInputs();
    handleInputs2();

    state.sleep(100);
}



// Shoots or passes the puck: cpu > 0 passes to that player, 0, -1, -2 and -3 are shot kinds
final void doKick(int kIdx,int cpu,int dir,int power){
	
	int kx=0; int ky=0; int t_x, t_y;
	
	// No kicks while a cooldown runs.
	if(cooldown>0) return; 
	
// Only the holder whose touch cooldown is 0 can kick; everything below is skipped otherwise.
if(state.possession[0]==kIdx & state.touchCooldown[kIdx]==0)
{
 
 // Pass: aim at the receiver plus a quarter of his velocity; the receiver's counters are cleared,
 // and a user team switches to him.
 if(cpu>0){t_x=state.posX[cpu]-state.posX[kIdx]   +   (state.velX[cpu]>>2);
	t_y=state.posY[cpu]-state.posY[kIdx] +   (state.velY[cpu]>>2); 
	state.touchCooldown[cpu]=0;
	state.charging[cpu]=0;  
	state.shotPower[cpu]=0;
	state.setAction(kIdx,state.actShoot);
	if(state.controlledPlayer[dir]!=-1)
	state.controlledPlayer[dir]=(cpu);      }
 else {if(cpu==0)
 {kx=(((state.rinkHalfWidth-state.goalOffset+state.goalDepth)*state.facingX[kIdx])-state.posX[kIdx]);
 ky=(state.sign(state.posY[kIdx])*state.goalDepth)-state.posY[kIdx];
 
 if( (state.controlledPlayer[dir]==-1) & state.penaltyShot)  {ky=((state.goalDepth*(state.random(3)-1))>>1)-state.posY[kIdx];
 kx=((state.rinkHalfWidth-state.goalOffset+(state.goalDepth+256))*state.facingX[kIdx])-state.posX[kIdx]; }
if(state.action[kIdx]!=state.actDive)    state.setAction(kIdx,state.actShoot);}
else 
   
if(cpu==-1)// shoot at goal or straight ahead
{if( (state.posX[kIdx]-(state.goalOffset*state.teamDirection[dir]))*state.teamDirection[dir]>0   ){

    kx=((state.rinkHalfWidth-state.goalOffset+(state.goalDepth+256))*state.teamDirection[dir])-state.posX[kIdx];
    ky=(0-state.posY[kIdx]) ;
}
else
{kx=((state.velX[kIdx]>>3)+(state.facingX[kIdx]<<6));
ky=((state.velY[kIdx]>>3)+(state.faceY[kIdx]<<6));}
state.setAction(kIdx,state.actShoot);}
else if(cpu==-2)
{kx= state.aimX[kIdx]-state.posX[kIdx];
ky= state.aimY[kIdx]-state.posY[kIdx];
}
else if(cpu==-3)
{ state.facingX[kIdx]=state.teamDirection[dir]; state.facingX[kIdx]=-state.facingX[kIdx]; kx=(state.velX[kIdx]+(state.facingX[kIdx]<<6));
    ky=((state.velY[kIdx]>>1)+(state.faceY[kIdx]<<3));
    state.setAction(kIdx,state.actShoot);
}
// The aim vector is scaled to length 75*power: (300, 400) at power 20 gives (900, 1200).
int t_l=HockeyCanvas.sqrt((long)(kx*kx+ky*ky));        
 t_x= (power * (kx*75))/t_l;        
 t_y= (power * (ky*75))/t_l;    
}        


state.kickTarget[0]=cpu; 
// Power above 18 or a restart lifts the puck. Speed is sign*256 + t*power/8; lift is 2000 +
// (|t_x|+|t_y|)*power/32, capped at 3200, or only 500 if the puck is already above 1200. t_x 900
// at power 20 gives velX 2506.
if( ((power>18)| (state.restartTaker[0]==kIdx)) & (!state.penaltyShot) )//power shot
{
        
        state.velX[0]=(state.sign(t_x)<<8)+((t_x*power)>>3);
        state.velY[0]=(state.sign(t_y)<<8)+((t_y*power)>>3);
        state.velZ[0]=2500  + ( ((state.abs(t_x)+state.abs(t_y))*power) >>5  );
        state.velZ[0]=2000  + ( ((state.abs(t_x)+state.abs(t_y))*power) >>5  );        
        if(state.velZ[0]>3200) state.velZ[0]=3200;        
        if(state.posZ[0]>1200) state.velZ[0]=500;
       
} else {
    
        // Otherwise a flat pass: t*power/4 plus the sign term, with a fixed lift of 1350.
        state.velX[0]=(state.sign(t_x)<<8)+((t_x*power)>>2);
        state.velY[0]=(state.sign(t_y)<<8)+((t_y*power)>>2);
        state.velZ[0]=1350  ;
        }


state.speedX[0]=state.abs(state.velX[0]);
state.speedZ[0]=state.abs(state.velZ[0]);
state.speedY[0]=state.abs(state.velY[0]);


// Releases the puck; penalty shots keep their restart taker, and lastState 0 returns play to live.
state.possession[0]=0;state.catchState[0]=0;
if(!state.penaltyShot)     state.restartTaker[0]=0;
lastState=0;
		
// User teams fall back to slot 2 until clearTarget picks the nearest player.
if(state.controlledPlayer[dir]!=-1) state.controlledPlayer[dir] =(dir*11)+2;        if(state.controlledPlayer[1-dir]!=-1) state.controlledPlayer[1-dir] =((1-dir)*11)+2;

		
state.facingX[kIdx]=state.sign( state.velX[0]>>2);
state.faceY[kIdx]=state.sign( state.velY[0]>>2);


// The kicker cannot touch the puck for 10 frames.
state.touchCooldown[kIdx]=10;
state.charging[kIdx]=0; state.shotPower[kIdx]=0;
}
}



// Match pause menu
final void pauseMenu() {
	// Stores on-ice stats into the rosters so the formation screen sees them, loops the menu until
	// resume or abort, then reloads the stats, the view and the user's tactics.
	boolean b=false;
	state.resetDisplay(0,0,0,0,"");
    
    state.screen="matchmenu";
	
	matchFinished=false;
	state.resetDisplay(0,0,0,0,""); state.resetInput();
if(state.matchRunning)     swapStats(1);
	
	while(!b)
	{
		tickScreen(); 
		
				if(matchFinished | state.abortMatch) b=true;	
}
if(state.matchRunning)     swapStats(-1);
    resetHudState(); loadTactics(state.humanSide);
}



final void drawBannerAssets()
{
		
    // Sets the progress range for loading, then loads the two menu images.
    state.progressMax = 2+state.rosterSize*state.teamCount;
	state.progress = 0;
	state.progressEnabled = true;
	
	state.loadImage(5,"/pics/aniball");
 	state.loadImage(16,"/pics/topmenu");
}



final void resetPlayerInfo(int _startIdx,int _direction){
state.nearHome[_startIdx]=false;
state.atHome[_startIdx]=false;
state.ballNearHome[_startIdx]=false;
state.homeOffsetX[_startIdx]=0;
state.homeOffsetY[_startIdx]=0;

// Home is the formation spot for the player's slot; the offsets are 0 here.
state.homeX[_startIdx]=state.formationX[_direction][state.slot[_startIdx]];
state.homeY[_startIdx]=state.formationY[_direction][state.slot[_startIdx]];

if(state.role[_startIdx]==state.roleGoalie) {
	// Goalie: notes a puck near his own net, aims at his home x (at his own goal line on penalty
	// shots) and follows an eighth of the puck's y.
	if((state.abs(state.posY[0])<state.goalOffset+state.creaseRadius) && (state.abs(state.posX[0]+state.rinkHalfWidth*state.teamDirection[_direction])<state.goalOffset+state.goalOffset)  ) state.ballNearHome[_startIdx]=true;

	state.homeY[_startIdx]=state.homeY[_startIdx]+(state.homeOffsetY[_startIdx]);
	if(state.penaltyShot)
	state.targetX[_startIdx]=-((state.rinkHalfWidth-state.goalOffset)*state.teamDirection[_direction]);
	else state.targetX[_startIdx]=state.homeX[_startIdx];
	state.targetY[_startIdx]=(state.posY[0]>>3);
} else {
	// Skater: the puck counts as near home within 1000 by 400, and home is the default target.
	if(state.abs(state.posX[0]-state.homeX[_startIdx])<1000 && state.abs(state.posY[0]-state.homeY[_startIdx])<400) state.ballNearHome[_startIdx]=true;

	state.homeX[_startIdx]=state.homeX[_startIdx]+(state.homeOffsetX[_startIdx]);
	state.homeY[_startIdx]=state.homeY[_startIdx]+(state.homeOffsetY[_startIdx]);

	state.targetX[_startIdx]=state.homeX[_startIdx];
	state.targetY[_startIdx]=state.homeY[_startIdx];
}
 
// nearHome within 1500 by 450, atHome within 1300 by 350.
if(state.abs(state.posX[_startIdx]-state.homeX[_startIdx])<1500 && state.abs(state.posY[_startIdx]-state.homeY[_startIdx])<450)
		{ 
		state.nearHome[_startIdx]=true;
		if(state.abs(state.posX[_startIdx]-state.homeX[_startIdx])<1300 && state.abs(state.posY[_startIdx]-state.homeY[_startIdx])<350) state.atHome[_startIdx]=true;
}

}



// Steers the player toward his target point
final void clampVelocity(int _startIdx,int _direction){

// Offset to the target, also read by doKick code -2.
state.aimX[_startIdx]=state.targetX[_startIdx]-state.posX[_startIdx];
state.aimY[_startIdx]=state.targetY[_startIdx]-state.posY[_startIdx];

// Beyond 100 units the stick points that way. Inside that band, an idle or skating player gets
// velocity (aim>>1)<<3, so moveObject closes about an eighth per frame: aim 80 gives 320 and a
// 10-unit step. A carried puck takes the same velocity.
if(state.aimX[_startIdx]>(100))
{    state.dirX[_startIdx]=1;}
else if(state.aimX[_startIdx]<-100)
{            state.dirX[_startIdx]=-1; }     else         
{if(( (state.action[_startIdx]==state.actIdle)|
  (state.action[_startIdx]==state.actSkate) ) )
                                 state.velX[_startIdx]=(state.aimX[_startIdx]>>1)<<3;
                        if(state.possession[0]==_startIdx)    state.velX[0]=state.velX[_startIdx];
                     // When settled he faces the attack direction in x and y 0 in y.
                     state.facingX[_startIdx]=state.teamDirection[_direction];                         
}
if(state.aimY[_startIdx]>(100))
{    state.dirY[_startIdx]=1;}
else if(state.aimY[_startIdx]<-100) { state.dirY[_startIdx]=-1;}     else         
{
     if(( (state.action[_startIdx]==state.actIdle)|
    (state.action[_startIdx]==state.actSkate) ) )
     state.velY[_startIdx]=(state.aimY[_startIdx]>>1)<<3;
     if(state.possession[0]==_startIdx)  state.velY[0]=state.velY[_startIdx];
     state.faceY[_startIdx]=-state.sign(state.posY[_startIdx]);}

}



final void drawBanner(int _direction,boolean goalie)
{
	// Net sprites: 40 is drawn before the players and 41 after them, mirrored by end.
	state.netTopX=(state.netHalfWidth<<1);
	state.netTopY=(state.netBaseY - (state.imageHeight(41)<<1)); 
	int gYpic=state.netY+2; 		int gXpic=state.netX;
	
		if(_direction==0)
		{
					if(goalie) 
						state.drawImage(41,state.netTopX>>1,state.netTopY+4,state.netTopTransformLeft);
					else
						state.drawImage(40,gXpic,gYpic,state.netTransformLeft);
		}
		else
		{
						if(goalie) state.drawImage(41,state.netTopX>>1,state.netTopY+4,state.netTopTransformRight);
						else 
						state.drawImage(40,gXpic,gYpic,state.netTransformRight);
		}
}



final void drawFieldBands()
{
				// The net at the end the camera is near is drawn first, then the players in depth
				// order, then the net's top part over them.
				if(state.cameraX>state.rinkHalfHeight)
				drawBanner(0,false);  		
				else
				if(state.cameraX<-state.rinkHalfHeight)
				drawBanner(1,false);
				
                for(int i=0;i<=23;i++)
                {
                	if(state.active[sortedOrder[i]])
                	if(state.onScreen[sortedOrder[i]])
                	{	state.drawPlayer(sortedOrder[i],state.playerTeam[sortedOrder[i]]);}
                }
                
				if(state.cameraX > state.rinkHalfHeight)
				{ 	drawBanner(0,true);  }
				else
				if(state.cameraX < -state.rinkHalfHeight)
				{ 			drawBanner(1,true); 			}

}



final void kickBall(int _startIdx,int _direction) {    
	aimShot(_startIdx,_direction);
		
	state.setAction(_startIdx,state.actDive);
}



// Sorts the players of a team by distance to the puck
final void aiSetup(int _direction,int _startIdx,int _endIdx)
{
	int i=0;
		// Slots 1–3 hold the team's three nearest players to the puck; slot 0 is scratch.
		state.nearest[_direction][3]=0; 		state.nearestDistance[_direction][3]=100000;
		state.nearest[_direction][2]=0; 		state.nearestDistance[_direction][2]=100000;
		state.nearest[_direction][1]=0; 		state.nearestDistance[_direction][1]=100000;
		state.nearest[_direction][0]=0; 		state.nearestDistance[_direction][0]=100000;

		for(i=_startIdx;i<=_endIdx;i++)
		{

			if(!state.active[i]) continue;	
		// Distance is half the Manhattan offset to the puck with an eighth-velocity lead.
		state.ballDX[i]=state.posX[0]+(state.velX[0]>>3)-state.posX[i]; 			state.ballDY[i]=state.posY[0]+(state.velY[0]>>3)-state.posY[i];
		
		state.nearest[_direction][0]=i; 		
		state.nearestDistance[_direction][0]=   (state.abs(state.ballDX[i])+state.abs(state.ballDY[i]))>>   1;      //how far it is from the ball
			
				// Insertion into the sorted three: shift the rest down and set j to 3 to stop.
				// Distances 500, 300, 700 end as 300, 500, 700.
				for(int j=1; j<=3;j++)
				{ 		if(state.nearestDistance[_direction][0]<state.nearestDistance[_direction][j])
					{
						for(int k=3; k>=j;k--)
						{
							       state.nearest[_direction][k]=state.nearest[_direction][k-1]; state.nearestDistance[_direction][k]=state.nearestDistance[_direction][k-1]; 										}
						        state.nearest[_direction][j]=state.nearest[_direction][0]; state.nearestDistance[_direction][j]=state.nearestDistance[_direction][0];
							j=3;}
				}

				if(state.nearestDistance[_direction][1]<nearestDist) nearestDist=state.nearestDistance[_direction][1];

		}
}



// Walks a substituted or penalized player off the ice; true while he is leaving
final boolean checkGoal(int _startIdx,int _direction)
{
				// Substituted-out or penalized players head to x 0, then down past the lower
				// boards; once below -rinkHalfHeight-creaseRadius they leave.
				if(state.subOutPlayer==_startIdx || state.penaltyCount[_startIdx]>=1)
				{
				if(state.abs(state.posX[_startIdx])>256)
				{
					state.targetX[_startIdx]=0;
					state.targetY[_startIdx]=-state.rinkHalfHeight;
				}
                    else
                if(state.posY[_startIdx]>-state.rinkHalfHeight-state.creaseRadius)
                {
                    state.targetX[_startIdx]=0;
					state.targetY[_startIdx]=-state.rinkHalfHeight-state.goalOffset;
					}                    
                    else                         
				{
				
					// A penalized player goes inactive until his timer returns him.
					if(state.penaltyCount[_startIdx]>0)
					{                 
                        state.active[_startIdx]=false;
					}
					else
					{
						// Substitution: stats are written out, rows marked and swapped, then read
						// back so this object plays as the new player.
						swapStats(1);
						                        state.substituted[_direction][state.substitution[_direction][0]-1]=true;
						                        state.substituteIn[_direction][state.substitution[_direction][1]-1]=false;
						swapPlayers(_direction,state.substitution[_direction][0]-1,state.substitution[_direction][1]-1);	                    	
						swapStats(-1);
						if(state.injured[_startIdx]==1) state.acceleration[_startIdx]=200; else state.acceleration[_startIdx]=300;
					}
					// Clears the substitution, ends the penalty, and sets resetCounter past the
					// restart threshold, so play resumes next frame.
					setReach(_direction);														
					resetCounter=restTimer+25;
					state.penalizedPlayer=0;

				}
				// True for every frame of the walk, which makes the AI skip its normal logic.
				return true; }
				return false;
}



// Orders the visible objects by their y position for drawing
final void sortDepth(){
	int i,j,tmpZ;
	
	// Pairwise swaps give an on-screen object with larger y the lower rank, so it is drawn first;
	// off-screen objects keep their ranks.
	for(i=0; i<23;i++)
	{
		if(state.onScreen[i])
		{
			for(j=(i+1);j<=23;j++)
			{
				if(state.onScreen[j])
				if( ((state.posY[i]<state.posY[j] & state.depth[i]<state.depth[j]  )
						|(state.posY[i]>state.posY[j] & state.depth[i]>state.depth[j]  ) )
				)
				{
					tmpZ=state.depth[i];
					state.depth[i]=state.depth[j];
					state.depth[j]=tmpZ;
				}
			}
		}
	}

	// Inverse map from rank to index, used for drawing.
	for(i=0;i<=23;i++)
	{
			sortedOrder[state.depth[i]]=i;	
	}
}



final void resetHudState()
{
	state.setFont(0,1,8);    
	// Projection constants for the match view.
	state.viewCenterY = -(state.screenHeight<<1);
	state.scaleX=(10000);
	state.scaleY=(5000);
	state.depthScale=(70);
	
	state.perspective=(8500);
	state.viewX = 0;
	state.viewY=(2000);
	
	state.viewZ=(-1000);
	
}



final void resetPlayers()
{

	// Clears charge, pass and target state for all 22 players.
	for(int i=0; i<=1; i++)
	{ 
		for(int j=1; j<12; j++)
			{ 
					state.charging[j+(11*i)]=0; 		
					state.shotPower[j+(11*i)]=0;
				state.kickTarget[j+(11*i)]=0; state.passTarget[j+(11*i)]=0;	
					state.setAction(j+(11*i),state.actIdle);
					
			}
    }
}



final void setReach(int _direction){
// Clears a team's substitution and the shared substitution fields.
state.substitution[_direction][0]=0;
state.substitution[_direction][1]=0;
state.formationPick[0]=0;
state.formationPick[1]=0;
state.subOutPlayer=0;
state.subInSlot=0;
}



final void resetSpeedTable()
{
	for(int i=0; i<=1; i++){
		for(int j=1; j<12; j++){
			state.velX[j+(11*i)]=0;
			state.velZ[j+(11*i)]=0;
			state.velY[j+(11*i)]=0;
			state.setAction(j+(11*i),state.actIdle);
						}
		}
}



final void savePos()
{
	savedX=state.posX[0];
	savedY=state.posY[0];
	
}



final void resetTables()
{

	for(int i=0; i<=1; i++)
	{
		// Clears rating, penalty and substitution marks for the whole roster before a match.
		for(int j=0; j<state.rosterSize; j++)
			{	
		state.rosterRating[i][j]=0;
		state.rosterPenaltyCount[i][j]=0;
		state.rosterInjury[i][j]=0;
		state.substituted[i][j]=false;
		state.substituteIn[i][j]=false;
			}
	}
}



final void bodyCheck(int _startIdx,int p){
	// Like skateToBall at double speed (2048), with p frames without friction.
	state.setAction(_startIdx,state.actCheck);
	state.actionTimer[_startIdx]=(p);
	int t_x=state.posX[0]+(state.velX[0]>>4)-state.posX[_startIdx];
	int t_y=state.posY[0]+(state.velY[0]>>4)-state.posY[_startIdx];
	int t_l=HockeyCanvas.sqrt((long)(t_x*t_x+t_y*t_y));
	
		state.velX[_startIdx]=(t_x<<11)/t_l;
		state.velY[_startIdx]=(t_y<<11)/t_l;
}



// Puck carrier heads for the goal and shoots or passes
final void attackGoal(int _startIdx,int _direction) {

// Target in front of the opposing net.
state.targetX[_startIdx]=((state.rinkHalfWidth-state.goalOffset-state.creaseRadius)*state.teamDirection[_direction]);
 // Once his x along the attack direction exceeds -(rinkHalfHeight+goalOffset), he aims goalOffset
 // above or below y 0, the side chosen by his y with a random nudge; otherwise he keeps his home
 // y.
 if( (state.posX[_startIdx]*state.teamDirection[_direction])+(state.rinkHalfHeight+state.goalOffset)>0 )
 state.targetY[_startIdx]=state.sign(state.posY[_startIdx]+state.random(3)-1)*state.goalOffset;
else
state.targetY[_startIdx]=state.homeY[_startIdx];


// b asks for a pass: a nearby opponent (within 250-timeLimit) plus a roll above 60+timeLimit, or
// being the restart taker. timeLimit 38 needs 212 and a roll over 98.
boolean b=( (distanceBetween(state.nearest[1-_direction][1],0)<250-timeLimit)   &
(state.random(100)>60+timeLimit) )|(state.restartTaker[0]==_startIdx);
if( state.inShootRange[_startIdx]  )
if( ((state.possession[0]==_startIdx)))
{
 // In shooting range with the puck, a roll, having no mates or a penalty shot makes him shoot:
 // code 0 at power 25, or code -3 at 20 when he is past rinkHalfWidth-goalDepth.
 if(state.random(100)>50|((state.secondMate[_startIdx]==0)&(state.firstMate[_startIdx]==0))
 	 | state.penaltyShot)
		{
		state.facingX[_startIdx]=state.teamDirection[_direction];
	 	
			 if(state.abs(state.posX[_startIdx])<state.rinkHalfWidth-state.goalDepth)
			 { 				 doKick(_startIdx,0,_direction,25); b=false;}
				else 
				{ b=false; doKick(_startIdx,-3,_direction,20); if(state.penaltyShot) state.shootoutTimer=15; }
		}
	else b=true;
}



// Penalty-shot restart: the taker passes to himself at power 1 to put the puck in play and marks
// his hold as maxTicks.
if(state.penaltyShot)
	if(((actionType==5))  &(cooldown<=0)  ) {
 b=false;  doKick(_startIdx,(_startIdx),_direction,1);      state.touchCooldown[_startIdx]=(0); state.possession[_startIdx]=(maxTicks);if(state.penaltyShot) state.shootoutTimer=40;}



if(b & (!state.penaltyShot)) pickPassTarget(_startIdx,_direction,true,false); 	}



final void clearTarget(int _direction)
{
	// For user teams, control moves to the nearest player whenever the current one is not visible
	// or no longer nearest.
	if(state.controlledPlayer[_direction] >-1)
		if((!state.visible[state.controlledPlayer[_direction] ]) |  (state.controlledPlayer [_direction] !=state.nearest[_direction][   1   ]))
			 updateTargetLink(_direction,false);
			
}



final void checkSubstitution()
{
		// Substitution rows are 1-based. An incoming row above 6 is a bench player, so the
		// outgoing object (+11 for team 1) is walked off; team 0 is checked first.
		if(state.substitution[0][   1   ]>6)
	{
		state.subOutPlayer=(state.substitution[0][0]);
		state.subInSlot=(state.substitution[0][1]);
	}
	else if(state.substitution[1][   1   ]>6)
 	{
		state.subOutPlayer=(state.substitution[1][0]+11);
		state.subInSlot=(state.substitution[1][1]);	
	
	}		
}



final void findBallTarget(int _startIdx,int _direction)  {

state.inOwnZone[_startIdx]=false;
state.inAttackZone[_startIdx]=false;
state.inOwnCrease[_startIdx]=false;
state.inShootRange[_startIdx]=false;

// Zones apply only within goalOffset+creaseRadius of y 0. The own zone is near the own end
// (-rinkHalfWidth along the attack direction), and the attack zone near the far end, reaching
// creaseRadius further. Shooting range is within rinkHalfHeight of the far end.
if(	 state.abs(state.posY[_startIdx])<state.goalOffset+state.creaseRadius )
{
	if(state.abs(state.posX[_startIdx]+state.rinkHalfWidth*state.teamDirection[_direction])<state.goalOffset+state.goalDepth)
		state.inOwnZone[_startIdx]=true;
	else
	if(state.abs(state.posX[_startIdx]-state.rinkHalfWidth*state.teamDirection[_direction])<state.goalOffset+state.goalDepth+state.creaseRadius)
		state.inAttackZone[_startIdx]=true;


	if(( state.abs(state.posX[_startIdx]+state.rinkHalfWidth*state.teamDirection[_direction])<state.goalOffset+state.goalDepth))
		state.inOwnCrease[_startIdx]=true;

	else
	if((state.abs(state.posX[_startIdx]-state.rinkHalfWidth*state.teamDirection[_direction])<state.rinkHalfHeight))
		state.inShootRange[_startIdx]=true;

}

}



// 1 stores the players on the ice into the rosters, otherwise loads them back
final void swapStats(int type)
{
	
	if(type==1)
	{
	
	// Object i maps to row slot[i]-1 of its team's roster.
	for(int i=1; i<=state.rosterSize; i++)
	{
		state.rosterRating[state.playerTeam[i]][state.slot[i]-1	] =state.rating[i];
		state.rosterPenaltyCount[state.playerTeam[i]][state.slot[i]-1	] =state.penaltyCount [i];
		state.rosterInjury[state.playerTeam[i]][state.slot[i]-1	] =state.injured[i];    
		state.rosterNumber[state.playerTeam[i]][state.slot[i]-1	] =state.number[i];
		state.rosterName[state.playerTeam[i]][state.slot[i]-1	] =state.name[i];
		state.playerRoles[state.playerTeam[i]][state.slot[i]-1	] =state.roleCode[i];
		state.rosterAttack[state.playerTeam[i]][state.slot[i]-1	] =state.attack[i];
		state.rosterDefense[state.playerTeam[i]][state.slot[i]-1	] =state.defense[i];
		state.rosterStamina[state.playerTeam[i]][state.slot[i]-1	] =state.stamina[i];
	}
	}
	else
	{
	for(int i=1; i<=state.rosterSize; i++)
	{
		state.rating[i]=state.rosterRating[state.playerTeam[i]][state.slot[i]-1 ];
		state.penaltyCount[i]=state.rosterPenaltyCount[state.playerTeam[i]][state.slot[i]-1 ];
		state.injured[i]=state.rosterInjury[state.playerTeam[i]][state.slot[i]-1 ];
		state.number[i]=state.rosterNumber[state.playerTeam[i]][state.slot[i]-1 ];
		state.name[i]=state.rosterName[state.playerTeam[i]][state.slot[i]-1 ];
		state.roleCode[i]=state.playerRoles[state.playerTeam[i]][state.slot[i]-1 ];
		state.attack[i]=state.rosterAttack[state.playerTeam[i]][state.slot[i]-1 ];
		state.defense[i]=state.rosterDefense[state.playerTeam[i]][state.slot[i]-1 ];
		state.stamina[i]=state.rosterStamina[state.playerTeam[i]][state.slot[i]-1 ];
	}
	}
}



// Reads the home positions of a team, with some random spread
final void loadTactics(int direction){
	// The first line is skipped; the next 11 give, per slot, y in field 1 and x in field 2. Values
	// are scaled by 3/2, given random spread and mirrored by team direction; 400 becomes 600
	// before the spread.
	state.beginRead("/tactics/1.dat");
	state.readLine();
	for(int count1=1; count1<12; count1++)
	{
		String line=state.readLine();
		state.formationX[direction][count1]=((Integer.parseInt(state.field(line,2,',')) * 3 >> 1) + (state.random(10) << 4)) * state.teamDirection[direction];
		state.formationY[direction][count1]=((Integer.parseInt(state.field(line,1,',')) * 3 >> 1) + (state.random(10) - 5 << 4)) * state.teamDirection[direction];
	}
	state.closeResource();  
}



final void handleInputs2()
{
			// Pause requests are served only during match frames, where playMatch2 sets inMatch
			// around this call.
			if(state.pauseRequested & state.inMatch){ 	
			state.pauseRequested=false;	pauseMenu();
                                    state.resetInput(); }
			
				state.flush();
}



final void drawMessage(String s,int team1,int team2,int score1,int score2)
{ 
    state.drawEnabled=true;
            state.drawMatchPreview(team1,team2,score1,score2);
 			// Progress bar with width proportional to progress: 3 of 8 on width 176 fills 58.
 			state.progress++;
 			if(state.progress>state.progressMax) state.progress=state.progressMax;
	
	state.drawMatchBackground();
            state.buffer.setClip(10, state.screenHeight-35, ((state.screenWidth-20) *state.progress) / state.progressMax, 15);
			state.buffer.setColor(150,10,10); 
			state.drawRoundShape(4,10, state.screenHeight-35,  ((state.screenWidth-20) *state.progress) / state.progressMax  ,15,13,13);
			state.resetClip();
			
			state.buffer.setColor(255,255,255); 
			state.drawRoundShape(3,10, state.screenHeight-35 ,  state.screenWidth-20  ,15,8,8); 
			
			state.drawText( 1,state.centerX , state.screenHeight-27, s 
					,0
					);
	
  state.flush();
}



final void handleInputs()
{
                        // Key redefinition takes the next key not already bound and assigns it to
                        // the row (1 up, 2 down, 3 left, 4 right, 5 fire). An already bound key
                        // ends the mode without change.
                        if(state.redefiningKey)
                        {
                        	if(state.lastKey()!=0)
                            {                                
									int key=state.lastKey();
									if(key!=state.boundKeyDown && key!=state.boundKeyUp && key!=state.boundKeyLeft && key!=state.boundKeyRight && key!=state.boundKeyFire)        
									{ 
									if(state.keyRow==1) state.boundKeyUp=state.lastKey();    
									if(state.keyRow==2) state.boundKeyDown=state.lastKey();
									if(state.keyRow==3) state.boundKeyLeft=state.lastKey();  
									if(state.keyRow==4) state.boundKeyRight=state.lastKey();
									if(state.keyRow==5) state.boundKeyFire=state.lastKey();
									}
									state.clearKeys();
									state.releaseKey(key);
                                    state.redefiningKey=false;
									return;
							}
					}
                       
					
		// The confirm dialog swallows all other input.
		if(state.confirmExit)
			handleReleaseInputs();
		else
		{
			moveCursorUp(); 
			
			moveCursorDown();
			
			moveLeft();
			moveRight();


			if( state.isSelectPressed() | state.isKeyDown(state.boundKeyExtra) |      state.isKeyDown(state.boundKeyFire)           )
			{ 				
				 if(state.screen=="matchmenu")
					 { 
						  state.clearKeys();
						  menuSelectAction();
					 }
				 else if(state.screen=="mainmenu")
					 { 
						 System.gc();
						 menuMainAction();
						 state.clearKeys();
						 
					 } else
				 if(state.screen=="selectflag")
					 { 
					 state.clearKeys();
					 state.confirmFlag();
					 }
			else
			if(state.screen=="matchoption")
				 {
						// Leaving match options frees two images and loads both teams.
						state.images[7]=null; state.images[8]=null; System.gc();
						state.clearKeys();						
						state.screen="matchmenu";
				        state.matchMenuItem=1;
                        state.loadTeam(state.teams[0],true);
                        state.loadTeam(state.teams[1],false);
						
				 }  else

                 if(state.screen=="options")
                     {
                         state.clearKeys();
						 if(!state.redefiningKey)
                         if(state.keyRow>0) state.redefiningKey=true;
                                                  
                     }else
                 if(state.screen=="formation")
                 {
                	 state.clearKeys();
                	 formationMenu();
                 }
                 else if(state.screen=="cup_selectflag")
                     { 
                     state.clearKeys();
                     cupSelect();
                     }
                 else if(state.screen=="eurocup")
                     { 
                     state.clearKeys();
                     endEurocupRound(  );
                     }else
                     if(state.screen=="losercup") { state.clearKeys();
// Result screens return to the main menu and restart the music.
state.returnToMenu(); state.resetInput(); loadMenuAssets();  state.screen="mainmenu"; state.abortMatch=true; state.stopSound(1);try {
        state.players[1].prefetch(); } catch (Exception ex) {  } state.playSound(1,1,state.volume,100);      }else
                         if(state.screen=="winnercup") {
						 state.clearKeys();    

						 state.returnToMenu(); state.resetInput();  loadMenuAssets(); state.screen="mainmenu"; state.abortMatch=true; state.stopSound(1);try {
        state.players[1].prefetch(); } catch (Exception ex) {  }  state.playSound(1,1,state.volume,100);  }
			}
			
			if( state.isKeyDown(state.keyBack) )
			{
				if(state.screen=="selectflag")
					{ 
					state.releaseKey(state.keyBack);
					// Back from flag selection resets the side's team to 1 and steps back one
					// side; from side 0 it returns to the main menu.
					if(state.pickingSide>0) 
                        		{ 
                            					state.teams[state.pickingSide]=1;
				   		state.pickingSide--; 
						
                        		} else
				{ 
				state.teams[state.pickingSide]=1;
                    		    
				state.flagsChosen=true; 
                    		state.resetInput();    loadMenuAssets();        
				state.screen="mainmenu";	state.abortMatch=true;
state.stopSound(1);try {
        state.players[1].prefetch(); } catch (Exception ex) {  } 				state.playSound(1,1,state.volume,100);
				}	
					return; 
					} else
					if(state.screen=="matchoption")
					{
						
						state.images[7]=null; state.images[8]=null; System.gc();	
						state.releaseKey(state.keyBack);
						
						if(state.friendlyMode)
						{state.screen="selectflag";}
						else		{state.screen="eurocup";} 

						return;
					}
					else
					
					if(state.screen=="options")
					{
                        state.releaseKey(state.keyBack);
							// Leaving options saves keys and volume.
							state.saveKeys();

							saveSound();
							
                        state.resetInput();
                            loadMenuAssets();
                        state.screen="mainmenu";						
                        	state.resetInput();
							state.abortMatch=true;
						state.stopSound(1);try {
        state.players[1].prefetch(); } catch (Exception ex) {  }	state.playSound(1,1,state.volume,100);
                        state.keyRow=0;
                        return;
					}
					if(state.screen=="matchmenu") {
					  state.releaseKey(state.keyBack);
                        state.confirmExit = true;
					}
					else if(state.screen=="formation") { 
					state.releaseKey(state.keyBack);
					
						if(state.formationPicking)
						{ state.formationPicking=false; state.formationPick[0]=0; state.formationPick[1]=0;}
						else { state.formationStep=0; state.listTop=0; state.formationPicking=false;state.screen="matchmenu";}
							
				} else 
				if(state.screen=="cup_selectflag") { 
					state.releaseKey(state.keyBack);
					
						  // Back in the cup draw: from mode choice to the main menu. In manual
						  // draw it first deselects the slot, then resets the draw. Team choice
						  // resets the draw, and the final pick goes back to team choice.
						  if(state.cupChooseMode)   {
								state.screen="mainmenu";
								 state.resetCupDraw();
	 							state.cupChooseMode=true; state.cupManualDraw=false; state.cupChooseTeam=false;
							}
						else if(state.cupManualDraw)   {
								if(state.cupSlotSelected) { state.cupSlotSelected=false; }
								else {
								 state.resetCupDraw();
	 								state.cupChooseMode=true; state.cupManualDraw=false; state.cupChooseTeam=false;
								}
							}
							else if(state.cupChooseTeam) { state.resetCupDraw();

								state.cupChooseMode=true; state.cupManualDraw=false; state.cupChooseTeam=false;
							}else if((!state.cupChooseMode)&&(!state.cupChooseTeam)&&(!state.cupManualDraw)) {
 								state.cupChooseMode=false; state.cupManualDraw=false; state.cupChooseTeam=true;}
						
				} else
                    if(state.screen=="eurocup")
                {
                        state.releaseKey(state.keyBack);
                        state.confirmExit = true;
                    }
			
			}
		}
}



final void handleReleaseInputs()
{
	// Confirm: the main menu exits, other screens go back; the back key cancels.
	if( state.isSelectPressed() | state.isKeyDown(state.boundKeyExtra) |      state.isKeyDown(state.boundKeyFire)           )
	{ state.clearKeys();
	state.confirmExit = false;
	if(state.screen=="mainmenu")  exitRequested=true; else goBack(); 	}	
	if( state.isKeyDown(state.keyBack) )
	{   state.releaseKey(state.keyBack);
		state.confirmExit = false;
        state.menuReturn = false;
	}

}



final void menuSelectAction(){
  // Item 1 starts or resumes. A friendly plays inline and then returns to the menu, and a cup
  // plays its round; during a running match it ends the pause loop.
  if(state.matchMenuItem==1){
      if(!state.matchRunning ) {
          if(state.friendlyMode) {

              playMatch2(state.teams[0], state.teams[1],state.suddenDeath);
              state.returnToMenu();
              state.resetInput();

              loadAssets (false);   loadMenuAssets(); state.screen="mainmenu"; state.abortMatch=true; state.stopSound(1);try {
        state.players[1].prefetch(); } catch (Exception ex) {  } state.playSound(1,1,state.volume,100);
          } else {    playCupRound();  state.screen="eurocup";  }
      } else matchFinished = true;
  } else if(state.matchMenuItem==2 ) { state.screen="formation"; } else if(state.matchMenuItem==3 ) { state.confirmExit = true;}
}



final void menuMainAction(){
  // A friendly starts at difficulty 3 with side 0 picking.
  if(state.mainMenuItem==1){state.forfeitMatch =false; state.friendlyMode=true; state.difficulty=3; state.pickingSide=0; state.screen="selectflag"; state.updateTeamRating(1);
  }

  else if(state.mainMenuItem==2){state.forfeitMatch =false; state.friendlyMode=false;  state.screen="cup_selectflag";}
  else if(state.mainMenuItem==3) { state.screen="options";}
  else if(state.mainMenuItem==4) { state.showScrollText("/res/help0"+state.languageIndex+".txt",1);  }
    else if(state.mainMenuItem==5) { state.showScrollText("/res/about0"+state.languageIndex+".txt",1); }
  else if(state.mainMenuItem==6 ) { state.confirmExit=true;}
}



final void adjustOption(String s)
{
	// Duration 0–3 and difficulty 1–6 (friendly only) wrap. Items 1 and 2 toggle only in
	// friendlies and are forced off in cups, and kit mode 1–4 reapplies the rink style. s is
	// compared by reference to the literals moveLeft and moveRight pass.
	if(state.optionItem==3)
    {
      if(s=="left")
         { state.durationIndex--;
		   if(state.durationIndex<0) state.durationIndex=3;
			} else
        {
            state.durationIndex++;
			if(state.durationIndex>3) state.durationIndex=0;
		}
    }
	else if((state.optionItem==4) & state.friendlyMode)
    {
	
      if(s=="left")
         { state.difficulty--;
		   if(state.difficulty<1) state.difficulty=6;
			} else
        {
			
            state.difficulty++;
			if(state.difficulty>6) state.difficulty=1;
		}
    }
	else if(state.optionItem==1 ) 
            {
		if(!state.friendlyMode) state.rulesEnabled=false;
		else
		{
			if(state.rulesEnabled) state.rulesEnabled=false; else state.rulesEnabled=true;
		}
	}
	else if(state.optionItem==2 ) 
            {
		if(!state.friendlyMode) state.suddenDeath=false;
		else
		{
			if(state.suddenDeath) state.suddenDeath=false; else state.suddenDeath=true;
		}
	}
                        else  if (state.optionItem==5)
                        {

                            if (s=="left")
                            {
                                state.kitMode--;
                                if(state.kitMode<1) state.kitMode=4;
                                state.applyRinkStyle();
                                } else
                            {
                                state.kitMode++;
                                if(state.kitMode>4) state.kitMode=1;
                                state.applyRinkStyle();
                            }

                        }
}



// Keeps the selected roster row inside the visible part of the list
final void scrollFormationList(int _startIdx,boolean part) {
// Moving down past the window scrolls by one, and a wrap to the top resets it to 0. Moving up
// above the window scrolls back, and a wrap to the bottom shows the last page.
if(  (_startIdx>=state.visibleRows+state.listTop)  ||  _startIdx<state.listTop  )
{
if(!part)
{
         if(_startIdx>=state.visibleRows+state.listTop) {
        	 if(state.listTop<state.rosterSize-state.visibleRows) state.listTop++;
         }
	else state.listTop=0;
}
else
{        
    if(_startIdx<state.listTop) {
        if(state.listTop>0) state.listTop--; else state.listTop=state.rosterSize-state.visibleRows;
    }
else state.listTop=state.rosterSize-state.visibleRows;
}
}
}



// Shows the results of the cup round until a key is pressed
final void endWinnerScreen()
{
	int flt=0;
	int starti=2;
	// From the later stages, the row height table and starting row change.
	if(state.cupStage>3) { flt=state.cupStage-3; starti=1;}
	
				// Blocks until fire or select, redrawing pairings and scores every 100 ms.
				while( !state.isSelectPressed() & !state.isKeyDown(state.boundKeyExtra) & !state.isKeyDown(state.boundKeyFire) )
				{
								state.clearBackground();
								state.drawHeaderBar();
							state.drawTitle(state.texts[55]);
							state.drawSoftKeys( state.texts[37],"");
    state.setFont(64,0,8);
                            for (int j = 0; j <(state.qualifiedCount>>1); ++j) {

  state.buffer.setColor(255, 255, 0);
    state.buffer.setClip(0, state.headerHeight, state.screenWidth-state.textWidth(" 0 - 0 "), state.screenHeight - state.headerHeight);
    state.drawText(    1,   2, state.rowHeights[flt]*(j+starti)+4,
                            state.texts[state.pairings[0][j]] + " - " + state.texts[state.pairings[1][j]], 1);
                        state.buffer.setColor(255, 255, 255);
                        state.buffer.setClip(0, 0, state.screenWidth, state.screenHeight);
                        state.drawText(    1,   state.screenWidth-2, state.rowHeights[flt]*(j+starti)+4,
                                state.matchScores[0][j]+" - " + state.matchScores[1][j] , -1);

                    }
								handleInputs2();
											state.sleep(100);
				}
				state.clearKeys();
				
}



final boolean allSlotsFilled() {
	
	// All four rows of both columns must hold a team.
	for(int col=0; col<2; col++)
	{
		for(int row=0; row<4; row++)
		{
			if(state.groups[row][col]==0) return false;
		}
	}
	return true;
}



// Next team number, forward or backward, that is not yet placed in the cup
final int nextSquadIndex(boolean fwd) {
					boolean bFound;
					int t_l=0;
					
					// Steps the offset, wrapping within 1..teamCount, until a team appears in no
					// group slot; back at offset 0 it returns the candidate itself. With 16 teams,
					// forward from 16 tries 1 next.
					do
					{
						if(!fwd)      t_l--;
						else      t_l++;
						if(state.cupCandidate+t_l<1)      t_l=(state.teamCount-state.cupCandidate);
						if(state.cupCandidate+t_l>state.teamCount) t_l=-(state.cupCandidate-1);
						
						bFound=false;
						for(int i=0;i<4;i++)
						{
							if(bFound) break;
							for(int j=0;j<4;j++)
							{
								if(state.groups[j][i]==state.cupCandidate+(t_l))
								{bFound=true; break; }
							}
						}
                                        if(t_l==0 ) return state.cupCandidate;
					}
					 while(bFound);
				
				return t_l+  state.cupCandidate   ;
				
			}



final void loadLanguage()
{
    state.openRecord("Lang");
	// Nothing is parsed when the record reads as the literal "null"; otherwise the text is parsed
	// as an integer.
	if(state.readRecord(1)=="null")
	{	    
		state.closeRecord();
		return; 
	}
	else
	{
		state.languageIndex= Integer.parseInt(state.readRecord(1));
	}
    state.closeRecord();  
    
}



final void loadVolume()
{
   state.openRecord("Sound");
	if(state.readRecord(1)=="null")
	{	    
	    state.closeRecord();
	    return; 
	}
	else
	{
		state.volume= Integer.parseInt(state.readRecord(1));
	}
    state.closeRecord();  
    
}




final void endEurocupRound() {
					// After advancing: knocked out goes to the loser screen, a cup win to the
					// winner screen. Otherwise the group table is hidden first (when fewer than 16
					// remain), or the next match setup opens at option 3.
					state.advanceCup();

					if(!state.knockedOut)
					{
							if(!state.wonCup)
							{   
                                    if(state.qualifiedCount<16 && state.showGroupTable)    state.showGroupTable=false;
									else{
									    state.optionItem=3; state.applyRinkStyle();  state.screen="matchoption";
									}       
							}
							else
								state.screen="winnercup";

					}
					else
						state.screen="losercup";
				}



final void startEurocup()
{
	int a = 0;
	// Clears table rows, collects the group teams and shows stage 4.
	for(a=0;a<state.cupStage;a++)
	{
		state.points[a]=0;
		state.wins[a]=0;
		state.draws[a]=0;
		state.losses[a]=0;
		state.goalsFor[a]=0;
		state.goalsAgainst[a]=0;
	}   
	state.collectGroupTeams(); state.cupStage=4;
	state.setupCupStage(state.cupStage); state.showGroup(state.groupIndex);
	state.screen="eurocup";
}



// Plays the user's cup match and simulates the other pairings
final void playCupRound()
{
	int a = 0; int s1=0,s2=0;

	// The user's pairing is played; if it was forfeited, it is simulated instead, with the user's
	// side set to its simulated score plus one and the other side to 0.
	for(a=0;a<state.qualifiedCount/2;a++)
	{
		if(state.pairings[0][a]==state.userTeam ||
		  state.pairings[1][a]==state.userTeam)  
		{
			  state.loadTeam(state.pairings[0][a],true);
			  state.loadTeam(state.pairings[1][a],false); 
			  
		if(!state.forfeitMatch ) {                    
			playMatch2(state.pairings[0][a],state.pairings[1][a],true);
		}
		      
			if(state.forfeitMatch ) {
				state.forfeitMatch =false;
				state.simulateMatch(state.pairings[0][a],state.pairings[1][a],state.matchScore,true);
				if(state.pairings[0][a]==state.userTeam ) {
					state.matchScore[1] = 0;
					state.matchScore[0]++;
				} else {
					state.matchScore[0] = 0;
					state.matchScore[1]++;
				}
                            }

                            s1 = state.matchScore[0];
                            s2 = state.matchScore[1];
		
			state.recordResult(a);
		}
	}

    // Table of the results
    state.progressMax = state.qualifiedCount>>1;
    state.progress = 0;
    // The other pairings are simulated behind a progress screen that shows the user's score.
    for(a=0;a<(state.qualifiedCount>>1);a++)
    {
        drawMessage(state.texts[56],state.teams[0],state.teams[1],s1,s2);
            state.loadTeam(state.pairings[0][a],true);
            state.loadTeam(state.pairings[1][a],false);

        if (state.pairings[0][a] != state.userTeam &&
            state.pairings[1][a] != state.userTeam)
        {
            state.simulateMatch(state.pairings[0][a],state.pairings[1][a],state.matchScore,true);
            state.recordResult(a);
        }
    }
	endWinnerScreen();

		// Advances the stage after the results are confirmed.
		state.cupStage++;
		state.setupCupStage(state.cupStage); state.showGroup(state.groupIndex);
}



final void playMatch2(int _plLeft,int aP, boolean reverse)
{
	boolean bExitGame=false;
    int j  = 0;
						state.matchRunning=true;
						state.abortMatch=false;
	// reverse decides whether a draw must be broken.
	state.mustHaveWinner=reverse;
state.resetDisplay(0,0,0,0,"");
	state.usePalette=false;

	state.drawEnabled=true;
    state.prepareMatch();

	state.teams[0]=_plLeft;
    state.teams[1]=aP;
	// Team 0 attacks toward +x and team 1 toward -x. Both start AI-controlled (-1), and the user's
	// team gets controlledPlayer 0, which is re-picked at the first restart.
	state.teamDirection[0]=1;
	state.score[0]=0;
	state.teamName[0]=state.texts[_plLeft];
    state.teamBadge[0]=state.drawTeamFlag(_plLeft,0,0,0,false,false);
	state.controlledPlayer[0]=-1;  
	state.teamMode[0]=1; 
	state.shotsTaken[0]=0;  state.shotsMissed[0]=0; state.shootoutGoals[0]=0; for(j=0; j<5;j++) {state.shotResults[0][j]=false; }
	state.substitution[0][2]=0;
	
	if(_plLeft==state.userTeam ) {
		state.humanSide=0;
		state.controlledPlayer[0]=0;
		state.teamMode[0]=1;
	}
    
	state.teamDirection[1]=-1;
	state.score[1]=0;
	state.teamName[1]=state.texts[aP];
	state.teamBadge[1]=state.drawTeamFlag(aP,0,0,0,false,false);
	state.teamMode[1]=1;
	state.controlledPlayer[1]=-1; 
	state.teamMode[1]=1; 
	state.shotsTaken[1]=0;  state.shotsMissed[1]=0; state.shootoutGoals[1]=0;    
	for(j=0; j<5;j++)	{state.shotResults[1][j]=false; }
	state.substitution[1][2]=0;
	
	if(aP==state.userTeam ) {
		state.humanSide=1;
		state.controlledPlayer[1]=0;
		state.teamMode[1]=1;
	}
	
	// Slot 1 is the goalie; slots 7–11 start on the bench, inactive with timer -10000, so the
	// clock never returns them.
	for(int direction=0; direction<=1; direction++) {
		
		loadTactics(direction);
		
		for(int i=1; i<12; i++) {

			if(i==1) {
				spawnPlayer(direction,i+(11*direction),2,state.formationX[direction][i],state.formationY[direction][i]);
		    	state.role[i+(11*direction)]=(state.roleGoalie);
				state.acceleration[i+(11*direction)]=(80);
			} else {
				spawnPlayer(direction,i+(11*direction),direction,state.formationX[direction][i],state.formationY[direction][i]);
			}
		}

		for(int i=7; i<12; i++)		{
			state.active[i+(11*direction)]=false;   
            state.penaltyTimer[i+(11*direction)]=(-10000);
        }
	}
	
					resetHudState(   );
		loadAssets(true);
		state.cameraX=0;
		state.cameraY=0;      
		state.goalFarZ=state.rinkZ+state.faceoffOffset;
		state.goalNearZ=state.rinkZ+state.goalOffset;

	// The marker joins as object 23, and the puck is object 0 with team -1.
	spawnPlayer(1,23,3,0,0);
	state.role[23]=(state.roleMarker);
    state.acceleration[23] = (300);
   
	state.spriteImage[0]=(0);
	state.action[0]=(state.stateSpecial);
	state.facingX[0]= 1;
	state.playerTeam[0]= -1;

	state.active[0]= true;
	state.depth[0]= 0;
	
	resetTables();

    state.setFont(0,1,8);
    state.matchTime=0;
    state.period=0;
	matchOver=false;
	state.endCounter=0;
    state.goalSide=1;
	state.stoppageTime=0;
	state.inStoppage=false;
	state.overtime=false;
	state.shootout=false;
	state.penaltyShot=false;
	lastState=0;
	canMove=true;
	flagged=false;
	matchOver=false;
	assistEnabled=true;
	// Period length in the clock's units.
	state.periodLength=(1200221);
	state.shootoutRound=0;
	state.loadSound(2, "/sound/whistle"+midiExt, midiType );
    
    state.soundPriorities[1]=10;
    state.soundPriorities[2]=20;

    state.stopSound(1);try {
        state.players[2].prefetch(); } catch (Exception ex) {  }
swapStats(-1);
	startCupRound( 1);
   state.showMessage(state.texts[84],40,0);
   	state.resetDisplay(0,0,0,0,""); 
    state.resetInput();
	
        while( !bExitGame )
	{
                        if (animFrame++ > 15) animFrame = 0;
                        flagged=false;
			// Per-frame flags derived from the restart state.
			ballFree=((state.goalSide==0)&(playState==0)&(lastState==0));
			
			actionType=state.abs(lastState);
			state.freeHit =((actionType==4));
			state.penaltyShot=((actionType==5)|( state.shootout) );
			state.centerFaceoff=((actionType==10));
			sideIndex=1-sideIndex;
if(state.turnoverTimer[sideIndex]>0) state.turnoverTimer[sideIndex]--;
					
            nearestDist=100000;
			// Update order: the marker, then team 1 (objects 12–17), then team 0 (1–6); only the
			// first six of each team are simulated.
			updateTeam(1,23,23);
			updateTeam(1,12,17);
			updateTeam(0,1,6);
			        // The holder's zones, nearest mates ahead and pass target are refreshed each
			        // frame; AI teams prefer the second mate.
			        if( state.possession[0]!=0 )
					{
						j=state.possession[0];
						findBallTarget(j,state.playerTeam[j]);
						findPassCandidates(j,state.playerTeam[j],true,true);
						state.passTarget[j]=pickPassTarget(j,state.playerTeam[j],(state.controlledPlayer[  state.playerTeam[j]   ]     )<0,true);
					} 	
                                               			
				applyPush(0,0);
				state.tickMessage();
			
	// The camera follows the puck during substitutions, else the scorer, else a penalized player.
	if (state.subInSlot>0) updateCamera(0);
            else if(lastKicker>0) updateCamera(lastKicker);
            else if(state.penalizedPlayer>0) updateCamera(state.penalizedPlayer);
			else updateCamera(0);
			
			updateBallPhysics();

			if(!flagged) //nobody touched the puck this frame
			{
				// With no touch, holder and catch owners and counters are cleared, so possession
				// lasts only while the puck is touched every frame.
				state.possession[state.possession[0]]=0;
				state.catchState[state.catchState[0]]=0;
				state.possession[0]=0;
				state.catchState[0]=0;
				idleFrames++;
			} else {
                // After a touch, the holder's held-frame counters grow.
                if(state.possession[0]!=0)
				state.possession[state.possession[0]  ]++; 
				 if(state.catchState[0]!=0)
				state.catchState[state.catchState[0]  ]++; 	
			}
			
			if(state.drawEnabled){
            	 state.drawRink();
            	 sortDepth();
            	drawFieldBands();
            	 drawShotPower(state.possession[0]);
                 drawHud();
            }

                        state.inMatch=true;
							 handleInputs2();
                                    state.inMatch=false;

            state.sleep(100);
            // Star or pound requests the pause menu.
            if( state.isKeyDown(Canvas.KEY_STAR) | state.isKeyDown(Canvas.KEY_POUND)  )  	state.pauseRequested=true;
	if(matchOver) state.endCounter++;

	// Leaves on abort or 36 frames after the match ended.
	if(state.abortMatch | (state.endCounter>35)) bExitGame=true;
	}
	
	state.stopSound(2);
	
	state.matchScore[0]=state.score[0];
	state.matchScore[1]=state.score[1];

    	// An aborted match gives 4 goals to team 0 if it is AI-controlled, otherwise to team 1.
    	if(state.abortMatch) { if(    state.controlledPlayer[0]==-1) state.matchScore[0]+=4; else  state.matchScore[1]+=4; }

    state.abortMatch=false;
    state.matchRunning=false;
state.resetDisplay(0,0,0,0,"");
}



/**
 * Replaces the stored language with a single record.
 */
final void saveLanguage(){ state.deleteRecord("Lang");
    state.openRecord("Lang");
		state.addRecord(Integer.toString(state.languageIndex));
    state.closeRecord(); }



final void saveSound()
{
    state.deleteRecord("Sound");
    state.openRecord("Sound");
		state.addRecord(Integer.toString(state.volume));
    state.closeRecord();
    
}



final void cupSelect() {
					// Fire in the cup draw: mode choice runs the draw, and team choice clears all
					// flags for the final pick. Manual draw selects a slot, then places the
					// candidate and moves on. The final pick makes the cursor's team the user's
					// team and starts the cup.
					if(state.cupChooseMode)
					{
						cupSelectMode();
					 state.updateTeamRating(state.groups[0][0]);
					 return;
					}

					if(state.cupChooseTeam) {
						state.cupChooseMode=false;
						state.cupChooseTeam=false;
						state.cupManualDraw=false;
						return;
					}
					if(state.cupManualDraw) { if(!state.cupSlotSelected)   {state.cupSlotSelected=true;  } else {
						state.groups[state.cupRow][state.cupCol]=state.cupCandidate;
							state.cupCandidate=nextSquadIndex(true);	
						state.cupSlotSelected=false;
						
						if(allSlotsFilled())
						{
							state.cupChooseMode=false; state.cupManualDraw=false; state.cupChooseTeam=true;

							state.cupSlotSelected=false;state.cupRow=0;state.cupCol=0;    state.updateTeamRating(state.groups[state.cupRow][state.cupCol]);
						}
					}
					return;
						}
					if( (!state.cupChooseMode)&&(!state.cupChooseTeam)&&(!state.cupManualDraw)   )
						    {
							state.userTeam=state.groups[state.cupRow ][state.cupCol];
							state.groupIndex=(state.cupCol+1);
							startEurocup();
							}

}



final void cupSelectMode()
{
							// Draw modes 1 and 3 draw automatically and go to team choice; 2
							// clears the draw for manual placement.
							if(state.cupDrawMode==1)   {
								state.drawCup(   0  );
								state.cupChooseMode=false; state.cupManualDraw=false; state.cupChooseTeam=true; 
								state.cupRow=0; state.cupCol=0;
							}
						else if(state.cupDrawMode==2)   {
								 state.resetCupDraw();
								state.cupChooseMode=false; state.cupManualDraw=true; state.cupChooseTeam=false; 
								state.cupSlotSelected=false;state.cupRow=0;state.cupCol=0;
							}
							else if(state.cupDrawMode==3) {
    								 state.drawCup(state.random(9)+1);
								state.cupChooseMode=false; state.cupManualDraw=false; state.cupChooseTeam=true; 
								state.cupRow=0; state.cupCol=0;
							}
}



final void formationMenu() {

	// Fire on the formation screen first enters picking, then validates the first and second pick.
	boolean taken=true;
	state.closeRecord();
		if(!state.formationPicking)
		{ state.formationStep=0; state.listTop=0; state.formationPicking=true; return;}

			if(state.formationStep<1)
			{//first pick must be a player without penalties or earlier substitution
					// The first pick must have no penalties and no substitution mark.
					if((state.rosterPenaltyCount[state.humanTeam][state.formationPick[0] ]>0 ) ||
						 state.substituted[state.humanTeam][state.formationPick[0] ]
						|| state.substituteIn[state.humanTeam][state.formationPick[0] ])
						taken=false;
				if(taken)
				{
					state.formationStep++;
					state.formationPick[1]=state.formationPick[0];
				}
				return;
			}

				// The second pick likewise; bench rows (above 5) are refused after more than two
				// substitutions or while one is pending.
				if( (state.rosterPenaltyCount[state.humanTeam][state.formationPick[1] ]>0 )    ||  state.substituted[state.humanTeam][state.formationPick[1] ]
				||  state.substituteIn[state.humanTeam][state.formationPick[1] ]
				||   ((state.substitution[state.humanTeam][2]>2) & (state.formationPick[1]>5)) 
				||   ((state.substitution[state.humanTeam][1]>0) & (state.formationPick[1]>5)) 
				)
						taken=false;

				if(taken)
				{
					System.gc();
					state.formationPicking=false;
					
					// A bench player is involved: the swap happens on the ice during the match
					if( ((state.formationPick[1]>5) |
							 (state.formationPick[0]>5)) & state.matchRunning)
					{
						// During a match, a bench swap is recorded with 1-based rows and the pause
						// ends, so checkGoal walks the player off; otherwise the rows are swapped
						// at once.
						matchFinished=true;
						
						if(state.formationPick[1]>5)
						{
							if((state.formationPick[0]<=5))
							{
								state.substituted[state.humanTeam][state.formationPick[0] ]=true;
								state.substituteIn[state.humanTeam][state.formationPick[1] ]=true;
								state.substitution[state.humanTeam][0]=(state.formationPick[0]+1);
								state.substitution[state.humanTeam][1]=(state.formationPick[1]+1);
								state.substitution[state.humanTeam][2]++;
							}
						}
						else  if(state.formationPick[0]>5)
						{
							state.substituted[state.humanTeam][state.formationPick[1] ]=true;
							state.substituteIn[state.humanTeam][state.formationPick[0] ]=true;
							state.substitution[state.humanTeam][1]=(state.formationPick[0]+1);
							state.substitution[state.humanTeam][0]=(state.formationPick[1]+1);
							state.substitution[state.humanTeam][2]++;
						}
						return;
					}
					swapPlayers(state.humanTeam,state.formationPick[0],state.formationPick[1]);
				}
    }
	
}
