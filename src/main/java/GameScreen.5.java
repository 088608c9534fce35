// Part 5 of 8 of the GameScreen class: card-move logic, hint search and board setup.
// The remaining members are declared in the other parts.
public final class GameScreen {
    private static PakImage firstPak;
    private static PakImage secondPak;
    private static PakImage thirdPak;
    private static PakImage fourthPak;
    private static PakImage fifthPak;
    private GameCanvas game=null;
    private static InputHandler level=null;
    public StringTable headerText;
    public StringTable footerText;
    public String[] wrappedLines;
    public long frameTicks;
    public long elapsedTime;
    public int hintCount2;
    public boolean paused;
    public int pendingState;
    public long startTick;
    public int scoreValue;
   public int cursorPile;
    public int cursorIndex;
   public boolean endReached;
   public int scrollCount;
    public int selectedIndex;
   public int selectedGap;

    public boolean[] achievementFlags=new boolean[35];

    public long[] achievementTimes=new long[35];
    public byte[] stepOrder={0,1,2,3,4,5,0};
    public int[] stepWeights={100,0,0,100,0};
    public byte[] stepKinds={0,1,2,3,2};
   public int[] targetGrid;
   public boolean redrawAll;
  public int[][][] boardCells;
   public int[] columnLocks;

   public int[][] columnSizes;

   public int[] bufferOffsets=new int[32];
    public boolean showTips;
    public boolean hasWinner;
    public boolean skipTurn;
    public int hintCount;
   public boolean gameOver;
   public long lastMoveTime;
    public long nextSpawn;
    public long screenWidth;
    public boolean autoFinish;
    public boolean suspended;
    public long hintTime;
   public int selectedRow;
   public int selectedColumn;
   public int gridColumns;
    public int columnCount;
    public int gridCells;
   public int[] cardOrder=new int[52];

  public int[][] cardPositions=new int[52][2];

    public int gridLimit;

    public static int screenState;

    public boolean moveCommitted;
    public int selectedPile;
    public int selectedCard;
    public int targetPile;
    public int targetCard;
    public int landingPile;
    public long timeLeft;
    public int moveCounter;
    public boolean instantMove;
    public int pendingAction;
    public long bonusTime;

   public int[] hintFrom=new int[52];

   public int[] tileStates=new int[52];
    public int points;
    public int moveRow;
    public int moveDirection;
    public long moveStart;
    public int[] moveParts=new int[5];

    public int scoreIndex;

   public boolean timeFlag;

   public boolean autoMoveActive;

    private boolean pendingHide;

   public int[][] choiceGrid=(int[][])null;

  public int[] choiceWidths=new int[2];


   public int[] choiceOffsets=new int[2];


   public int[] choiceX=new int[2];
 public int[] choiceY=new int[2];
 /**
  * Sets gridColumns from gridLimit (layouts 0, 5, 7, 8 and 11 all use 0), records that pile's size
  * in columnCount, then deals the board in one of three patterns chosen at random. Each pattern
  * keeps calling dealNextCard until the piles stop accepting cards.
  */
 public final void layoutPrestartDeal() {

switch(gridLimit) {
    case 0:
    gridColumns=0;

    break;
    case 1:
    gridColumns=16;

    break;
    case 2:
    gridColumns=1;

    break;
    case 3:
    gridColumns=11;

    break;
    case 4:
    gridColumns=14;

    break;
    case 5:
    gridColumns=0;

    break;
    case 6:
    gridColumns=7;

    break;
    case 7:
    gridColumns=0;

    break;
    case 8:
    gridColumns=0;

    break;
    case 9:
    gridColumns=4;

    break;
    case 10:
    gridColumns=11;

    break;
    case 11:
    gridColumns=0;
    break;
}

columnCount=level.pileSize(gridColumns);

gridCells=0;

int i=level.pileCount;

String s=null;

// j picks the deal pattern (0, 1 or 2). k picks the pile order for pattern 1 only. l picks
// left-to-right or right-to-left.
int j=GameCanvas.randomBelow(3);

int k=GameCanvas.randomBelow(3);

int l=GameCanvas.randomBelow(2);

GameCanvas.randomBelow(2);

// Pattern 1 deals by depth, counting down from 52 to 0. On each pass a pile gets a card only when
// its current size minus one equals the depth; for example, a pile of size 5 is dealt to when i3
// reaches 4.
switch(j) {
case 1:
int j2=52;

for(int i3=j2;i3>=0;i3--) {
for(int j1=0;j1<i;j1++) {

int l1=j1;

// k==1 walks the piles in reverse. k==2 alternates direction on each depth pass, reversing
// whenever the parity of i3 differs from l, which gives a back-and-forth sweep.
if(k==1)
l1=i-j1-1;
else
if(k==2) {
if(i3%2==l)
l1=j1;
else
l1=i-j1-1;
}

if(i3==level.pileSize(l1)-1)
dealNextCard(l1);
}

}

break;
case 2:
for(int j1=0;j1<i;j1++) {

int i2=j1;

if(l==1)
i2=i-j1-1;

// Pattern 2 fills one pile completely before moving to the next, calling dealNextCard until that
// pile refuses.
do;
while(dealNextCard(i2));
}

break;
case 0:

// Pattern 0 deals round-robin, at most one card per pile per pass. It repeats passes until a full
// pass deals nothing.
boolean flag;
do {
flag=false;
for(int j1=0;j1<i;j1++) {

int j3=j1;

if(l==1)
j3=i-j1-1;

if(dealNextCard(j3))
flag=true;
}

}while(flag);
break;
}

pendingHide=false;
s=new StringBuffer().append("Prestart deal animation: ").append(j).append(" ").append(k).append(" ").append(l).toString();

}
/**
 * Scans every row/column pair in the given inclusive ranges, wrapping around and starting just
 * after the last hit, and keeps the first pair for which tryPick succeeds. With no previous hit
 * the start is rowMax, so the first row tried wraps to rowMin. Each loop stops when it comes back
 * to the stored value, so each pair is tried at most once per call. autoMoveActive stays true only
 * after a success.
 */
public final void cycleHintMove(int rowMin,int rowMax,int colMin,int colMax) {

if(selectedRow==-1)
selectedRow=rowMax;
if(selectedColumn==-1)
selectedColumn=colMax;
int i=selectedRow;
do {
if(++i>rowMax)
i=rowMin;
int j=selectedColumn;
do {
if(++j>colMax)
j=colMin;
autoMoveActive=true;
if(tryPick(i,level.topIndex(i),j,-1)) {
selectedRow=i;
selectedColumn=j;
return;
}
autoMoveActive=false;
}while(selectedColumn!=j);
}while(selectedRow!=i);
}
/**
 * Runs every tick. screenWidth holds the play time since nextSpawn and only advances while play is
 * live. timeLeft == -1 means no quick-move press is pending; 350 ms after a press the press is
 * resolved by cancelQuickMove.
 */
public final void onTimerTick() {

long l2=GameCanvas.getElapsedTime();
if(!isSuspended()&&screenState!=0&&!autoFinish&&!hasWinner&&!paused) {
screenWidth=l2-nextSpawn;
resumeStep();
}

if(timeLeft!=-1L&&l2-timeLeft>350L)
cancelQuickMove();

if(!redrawAll&&l2-bonusTime>2000L&&scoreValue==1)
setMode(3);

runAutoPlay();

if(screenState==4&&l2>moveStart)
animateNext();

// lastMoveTime is armed by finishGame when checkFinish reports 2. Two seconds later, or at once
// when debugFlag is set, a fresh game starts. Setting gameOver stops finishGame from re-arming the
// timer.
if(GameCanvas.debugFlag||lastMoveTime!=-1L&&l2-lastMoveTime>=2000L) {
GameCanvas.debugFlag=false;
lastMoveTime=-1L;
gameOver=true;
clearScreenStack();
beginPlay();
}

}
/**
 * At most once every 200 ms while screenState is 3, advances the hint cursor through pile ranges
 * fixed for each layout. Layouts not listed here do nothing.
 */
public final void runAutoPlay() {
long l2=GameCanvas.getElapsedTime();
if(screenState==3&&l2-hintTime>200L) {
hintTime=l2;
switch(gridLimit) {
    case 0:
    cycleHintMove(6,12,2,5);
    break;
    case 1:
    cycleHintMove(8,15,4,7);
    break;
    case 3:
    cycleHintMove(4,10,0,3);
    break;
    case 9:
    cycleHintMove(5,8,0,3);
    break;
    case 10:
    cycleHintMove(4,10,0,3);

    break;
    case 11:
    cycleHintMove(5,10,1,4);

    break;
}
}
return;
}
 /**
  * Resets per-game counters and state, then copies the user's options into level. Which options
  * apply depends on gridLimit. In autoFinish mode tips are always shown, whatever the option says.
  */
 public final void newGame() {

if(autoFinish) {
    showTips=true;
}
    else
showTips=game.optionTips;

GameCanvas.snapshotTop=0;
setPhase(1);
moveCounter=0;

pendingAction=-1;

bonusTime=GameCanvas.getElapsedTime();

scoreIndex=-1;

gameOver=false;

lastMoveTime=-1L;
skipTurn=true;
hintCount=-1;

game.scoreHigh[3]=0;

game.scoreHigh[1]=0;

GameCanvas.getSoundPlayer().reset();

refreshSlots();

switch(gridLimit) {

case 0:
    level.setVariant(game.optionSound);
    level.hintsFlag=game.optionHints;
    level.altRule=game.optionMusic;
    if(game.optionHints)
    setSlotMode(1,0);
    else
    setSlotMode(1,2);
    break;


case 1:
level.autoMoveFlag=game.optionAutoMove;

level.setVariant(game.optionOneClick);

break;

case 2:

level.altRule=game.optionLeftHand;
break;

case 6:
level.timerFlag=game.optionShowTimer;

break;

case 7:
level.setVariant(game.optionLarge);

break;

case 8:
level.setStartFlag(game.firstRun);
break;


}

}
/**
 * Clears the pending quick-move press before resolving it as a normal tap. It returns true
 * whatever commitQuickMove reports.
 */
public final boolean cancelQuickMove() {
timeLeft=-1L;
commitQuickMove();
return true;
}
/**
 * Resolves a tap according to phase. In phase 1 an instant move from the cursor is tried and sound
 * 4 plays if it is not made. In phase 2 the selection is dropped on the cursor, but only while no
 * target has been recorded. The result is true only when a move was made or a drop ran.
 */
public final boolean commitQuickMove() {

boolean flag=false;

switch(screenState) {

case 1:
if(canAct()&&!isInMotion()) {
if(instantMove&&tryMoveCards(cursorPile,cursorIndex,false))
return true;
GameCanvas.getSoundPlayer().play(4);
}
break;

case 2:
if(targetPile==-1)

flag=dropCards(cursorPile,cursorIndex);
break;

}

return flag;

}
/**
 * Clears any selection first. It then handles the stock and special piles of each layout.
 * Otherwise it either auto-moves the card or selects it for a later drop.
 */
public final boolean tryMoveCards(int fromCol,int idx,boolean noSelect) {

selectedPile=-1;
selectedCard=-1;
moveCommitted=false;

clearSelection();

switch(gridLimit) {

case 0:
if(fromCol==0) {


// An empty stock is redealt instead of drawn from. The sound chosen depends on whether pile 1 then
// holds at least 6 cards.
if(level.stockCounts[0]==0) {
if(level.redealStock(gridLimit)) {

if(level.pileSize(1)>=6) {
GameCanvas.getSoundPlayer().play(11);
}
    else
GameCanvas.getSoundPlayer().play(12);

return true;
}
    else
return false;
}
                
// applyCommand runs with pile 1's current size before drawStock changes it.
applyCommand(1,getSlotValue(1),level.pileSize(1));

return level.drawStock(gridLimit);

}
    break;
case 2:
if(fromCol==1) {

if(level.pileSize(1)>0) {

return level.dealStock(gridLimit);
}
    else
    if(level.recycleStock(gridLimit)) {

if(level.pileSize(1)+level.pileSize(2)+level.pileSize(4)>=6) {
GameCanvas.getSoundPlayer().play(11);
}
    else
GameCanvas.getSoundPlayer().play(12);

return true;
}

else {

return false;
}
}


// In layout 2, a non-stock card is first offered to pile 5. If that fails, the switch falls
// through to the general path below.
if(tryPick(fromCol,idx,5,-1))

return true;
    break;
case 5:
    if(fromCol==0) {
    return level.turnStock(gridLimit);

}
    else
    if(level.pileTypes[fromCol]==2) {
    autoMoveActive=true;
    if(tryPick(fromCol,idx,1,-1)) {
    return true;
}

    autoMoveActive=false;
}
    break;
case 6:
    if(level.pileTypes[fromCol]==0) {
    // idx == -1 leaves the switch, and the general path then returns false at once.
    if(idx==-1)
    break;
    autoMoveActive=true;

    boolean flag;

    flag=tryMoveTo(fromCol,idx);

    autoMoveActive=false;
    return flag;
}
    else
    break;
case 7:
    if(fromCol==0) {

    return level.dealStock(gridLimit);

}
    break;
case 8:
    if(fromCol==0) {

    return level.turnStock(gridLimit);

}
    break;
case 11:
    if(fromCol==0) {

    return level.turnStock(gridLimit);

}
    break;
}
// A card that tryMoveTo moved also ends here with false. Only a fresh selection reaches the code
// below, and it enters phase 2.
if(idx==-1||tryMoveTo(fromCol,idx)||noSelect)
    return false;
selectedPile=fromCol;
selectedCard=idx;

markHintMoves(selectedPile,selectedCard);

collectMovableCards(selectedPile,selectedCard,level.isFanned(selectedPile));

setPhase(2);
GameCanvas.getSoundPlayer().play(9);
return true;
}
/**
 * Fills the parallel arrays hintFrom/tileStates (pile, index) with the moving cards first and then
 * every legal destination, and passes the count to applyLevelData. In multi mode a run of 3
 * starting at index 4 adds (source,4), (source,5) and (source,6); otherwise a single entry with
 * index -1 is added.
 */
public final void collectMovableCards(int source,int index,boolean multi) {
if(index==-1)
index=level.topIndex(source);
int i=level.runLength(source,index);
int j=0;

if(multi) {

for(int k=0;k<i;k++) {

hintFrom[j]=source;

tileStates[j]=index+k;
j++;
}

}
    else {
hintFrom[0]=source;
tileStates[0]=-1;
j++;
}

for(int l=0;l<level.pileCount;l++) {

// By operator precedence this reads (other non-empty pile) || fanned, so a fanned pile is scanned
// slot by slot even when it is the source. An empty non-fanned pile is tested with -1 and recorded
// at its top index.
if(l!=source&&level.pileSize(l)>0||level.isFanned(l)) {

int i1;
if(level.isFanned(l))
i1=level.slotCount(l);
else
i1=level.pileSize(l);

for(int j1=0;j1<i1;j1++) {

if(level.canMove(source,index,l,j1)) {

hintFrom[j]=l;

tileStates[j]=j1;
j++;
}
}
}
else
if(level.canMove(source,index,l,-1)) {
hintFrom[j]=l;

tileStates[j]=level.topIndex(l);
j++;
}

}
applyLevelData(hintFrom,j,tileStates);
}
/**
 * Records the drop target and tries the move. Successful moves bump game.scoreHigh[0], except in
 * layout 9 outside isInRange, and bump scoreHigh[4] when isInRange holds. It always returns true
 * after updateBoard.
 */
public final boolean dropCards(int col,int idx) {

targetPile=col;

targetCard=idx;
int i=0;
if(tryPick(selectedPile,selectedCard,targetPile,targetCard)) {
if(gridLimit!=9||isInRange(selectedPile,targetPile)) {
    game.scoreHigh[0]++;
    String s=new StringBuffer().append("Quick move hint trigger ").append(game.scoreHigh[0]).toString();
}
    if(isInRange(selectedPile,targetPile))
    {

    game.scoreHigh[4]++;
    String s1=new StringBuffer().append("Foundation hint trigger ").append(game.scoreHigh[4]).toString();
}
}
// In layout 2, a landing on a pile of group 5 skips applyMove and only plays sound 10.
if(landingPile!=-1&&gridLimit==2&&level.groupOf(landingPile)==5) {
GameCanvas.getSoundPlayer().play(10);
}
    else {
moveCommitted=true;
applyMove();
if(landingPile==-1&&(targetPile!=selectedPile||targetCard!=selectedCard))
GameCanvas.getSoundPlayer().play(4);
else
GameCanvas.getSoundPlayer().play(10);
}

updateBoard();
return true;
}
 /**
  * Lets level choose a destination pile and places the card onto that pile's current top. It
  * returns false if no pile is found or the pick fails.
  */
 public final boolean tryMoveTo(int fromCol,int row) {
int i;
if((i=level.findTarget(fromCol,row))!=-1)
if(tryPick(fromCol,row,i,level.topIndex(i)))
return true;
return false;
}

/**
 * Leaves any selection phase first, then tries moves for the cursor card in a fixed order for each
 * layout: foundation, then matching free cells, then any pile. In several layouts a cursor on pile
 * 0 is treated as a stock action.
 */
public final boolean findBestMove() {
boolean flag=false;

autoMoveActive=true;
if(screenState==2) {
setPhase(1);
updateBoard();
}
int i=cursorPile;
switch(gridLimit) {
case 10:
    if(tryMoveToFoundation(MoveTables.foundations10)) {
    flag=true;
    break;
}

if(findMatchingAny(MoveTables.freeTargets10,6)) {
flag=true;
break;
}

if(findMatchingAny(MoveTables.freeTargets10,3)) {
flag=true;
break;
}
flag=tryMoveToAnyPile(MoveTables.targets10,MoveTables.targets10);
break;
case 7:
if(i!=0) {

if(findMatchingAny(MoveTables.targets7,6)) {
flag=true;
break;
}
flag=tryMoveToAnyPile(MoveTables.targets7,MoveTables.targets7);
break;
}

if(!tryMoveCards(cursorPile,-1,true))
break;
flag=true;

break;
case 9:
flag=tryMoveToAnyPile(MoveTables.targets9,null);
break;
case 8:
if(i!=0) {

if(findMatchingAny(MoveTables.targets8,6)) {
flag=true;
break;
}

if(findMatchingAny(MoveTables.targets8,7)) {
flag=true;
break;
}
flag=tryMoveToAnyPile(MoveTables.targets8,MoveTables.targets8);
break;
}

if(!tryMoveCards(cursorPile,-1,true))
break;
flag=true;

break;
case 5:
if(i!=0) {
flag=tryMoveToAnyPile(MoveTables.targets5,null);
break;
}

if(!tryMoveCards(cursorPile,-1,true))
break;
flag=true;

break;
case 1:

if(tryMoveToFoundation(MoveTables.foundations1)) {
flag=true;
break;
}


if(findMatchingAny(MoveTables.freeTargets1,7)) {
flag=true;
break;
}
flag=tryMoveToAnyPile(MoveTables.targets1,MoveTables.targets1);
break;
case 6:
flag=tryMoveToAnyPile(MoveTables.targets6,null);
break;
case 0:
if(i!=0) {


if(tryMoveToFoundation(MoveTables.foundations0)) {
flag=true;
break;
}


if(findMatchingAny(MoveTables.freeTargets0,7)) {
flag=true;
break;
}
flag=tryMoveToAnyPile(MoveTables.targets0,MoveTables.targets0);
break;
}

if(!tryMoveCards(cursorPile,-1,true))
break;
flag=true;

break;
case 3:
if(tryMoveToFoundation(MoveTables.foundations3)) {
flag=true;
break;
}

if(findMatchingAny(MoveTables.freeTargets3,7)) {
flag=true;
break;
}
flag=tryMoveToAnyPile(MoveTables.targets3,MoveTables.targets3);
break;
case 2:
if(i!=1) {
if(cursorIndex!=-1) {
if(tryPick(cursorPile,cursorIndex,5,-1)) {
flag=true;
break;
}

for(int j=0;MoveTables.targets2[j]!='\uffff';j++) {
char c1;
for(int k=0;k<level.slotCount(c1=MoveTables.targets2[j]);k++) {
if(!level.canMove(cursorPile,cursorIndex,c1,k))
continue;

selectedPile=cursorPile;
selectedCard=cursorIndex;
targetPile=c1;
targetCard=k;

setSlotTarget(cursorPile,cursorIndex);

getSlotOffset(cursorPile,cursorIndex);
GameCanvas.copyArray(choiceOffsets,choiceWidths);
int[] ai2=choiceOffsets;

getSlotOffset(c1,k);
GameCanvas.copyArray(choiceX,choiceWidths);
int[] ai4=choiceX;
addSprite(2001,cursorPile,cursorIndex,1,ai2,0,ai4,-1,-1);

flag=true;
break;
}

// The inner break only leaves the slot loop; this one leaves the pile loop. In layout 2, a cursor
// off pile 1 with no index or no target ends with false.
if(flag)
break;
}

}
break;
}

if(!tryMoveCards(cursorPile,-1,true))
break;
flag=true;
break;
case 4:
flag=tryMoveToAnyPile(MoveTables.targets4,null);
break;
case 11:
if(i!=0) {
    if(tryMoveToFoundation(MoveTables.foundations11)) {
        flag=true;
        break;
    }

    if(findMatchingAny(MoveTables.freeTargets11,7)) {
        flag=true;
        break;
    }
    flag=tryMoveToAnyPile(MoveTables.targets11,MoveTables.targets11);
    break;
}

if(!tryMoveCards(cursorPile,-1,true))
    break;
    flag=true;

    break;
}

autoMoveActive=false;

return flag;

}
/**
 * Only a top card whose faceState is 1 or 2 is considered. An empty pile or any other face state
 * returns false.
 */
public final boolean tryMoveToFoundation(char[] acceptedSuits) {
int col;
if((col=level.topIndex(cursorPile))!=-1) {
int i1;
if((i1=level.faceState(cursorPile,col))==1||i1==2)
return findMatchingCell(acceptedSuits,col,false);
}

return false;
}
/**
 * If a selection exists that differs from the cursor, the press is treated as a drop. Otherwise
 * the best move is searched for; on success it enters mode 4 and plays sound 5.
 */
public final boolean quickMove() {
timeLeft=-1L;
if(!level.isBusy()&&!isLocked()) {
if(screenState!=1&&(cursorPile!=selectedPile||cursorIndex!=selectedCard))
{
    return cancelQuickMove();
}
getDrawPosition();
if(!findBestMove()) {
GameCanvas.getSoundPlayer().play(4);
    return false;

}

setMode(4);

 GameCanvas.getSoundPlayer().play(5);

 String s=new StringBuffer().append("Quick move: ").append(cursorPile).append(" ").append(cursorIndex).toString();
}
 return true;

}


/**
 * Performs the stock action for each layout. In layout 9 a cursor on piles 5–8 pulls the top card
 * of pile 4 onto it. Layout 1 only moves the slot selection and returns false.
 */
public final boolean tryAutoMove() {

    switch(gridLimit) {

        case 0:

    selectSlot(1,-1,false,false);
    scoreIndex=-1;

    return tryMoveCards(0,level.topIndex(0),true);

    case 1:

    selectSlot(1,-1,false,false);

    break;

case 5:
case 7:
case 8:
case 11:
    return tryMoveCards(0,-1,true);

case 2:
    return tryMoveCards(1,-1,true);

case 6:
    return tryMoveCards(7,level.topIndex(7),true);

case 9:
    if(cursorPile>=5&&cursorPile<=8) {
    if(level.pileSize(4)>0) {
    boolean flag=tryPick(4,level.topIndex(4),cursorPile,-1);

    return flag;
}

    break;
}

    break;
}

return false;

}
/**
 * Offers the cursor card to each foundation pile in the range fixed for the layout and stops at
 * the first that accepts it. Layouts 5 and 6 use tryMoveCards instead.
 */
public final boolean moveToFoundation() {
String s=new StringBuffer().append("Foundation move: ").append(cursorPile).append(" ").append(cursorIndex).toString();



switch(gridLimit) {
case 6:
return tryMoveCards(cursorPile,cursorIndex,true);
case 5:
return tryMoveCards(cursorPile,cursorIndex,true);
case 4:
for(int i=2;i<=5;i++)
if(tryMoveToPile(i))
return true;
break;
case 1:
for(int j=4;j<=7;j++)
if(tryMoveToPile(j))
return true;
break;
case 2:

if(tryPick(cursorPile,cursorIndex,5,-1))
return true;
break;
case 0:
for(int k=2;k<=5;k++)
if(tryMoveToPile(k))
return true;
break;
case 3:
for(int l=0;l<=3;l++)
if(tryMoveToPile(l))
return true;
break;
case 9:
for(int i1=0;i1<=3;i1++)
if(tryMoveToPile(i1))
return true;
break;
case 10:
for(int j1=0;j1<=3;j1++)
if(tryMoveToPile(j1))
    return true;
break;
case 11:
for(int k1=1;k1<=4;k1++)
if(tryMoveToPile(k1))
return true;
break;
}

return false;
}

/**
 * checkFinish 1 counts as a win. Any other value returns false unless force is set; a value of 2
 * also arms the restart delay. Once past that check, every finish updates stats and the result is
 * true. It never runs in autoFinish mode.
 */
public final boolean finishGame(boolean force) {
if(autoFinish)
return false;
int i=level.checkFinish();
if(i!=1&&!force) {
if(i==2&&!gameOver)
lastMoveTime=GameCanvas.getElapsedTime();
return false;
}

String s=new StringBuffer().append("Finish: ").append(i).toString();

game.pushWinHistory(i==1);
game.gamesPlayed[gridLimit]++;

game.totalTime+=screenWidth;

if(i==1) {

game.gamesWon[gridLimit]++;
points+=computeTotalScore();

game.moveCount+=points;

if(game.startTime==-1L||screenWidth<game.startTime)
game.startTime=screenWidth;

if(moveDirection>game.bestMoves)
game.bestMoves=moveDirection;

if(game.percentWon(0)>game.bestScore)
game.bestScore=game.percentWon(0);
game.hintCount++;

for(int j=0;j<5;j++)
moveParts[j]=-1;
// Minutes are rounded up by adding GameCanvas.signum of the leftover whole seconds. For example,
// 125000 ms gives 2 + signum(5) = 3, and 120000 ms gives 2.
updateBest(0,(int)(screenWidth/60000L+GameCanvas.signum(screenWidth/1000L%60L)),false);
updateBest(1,game.countNonZeroSlots(),true);
updateBest(2,game.hintCount,true);
updateBest(3,game.percentWon(0),true);
if(moveRow>0)
updateBest(4,moveDirection,true);
showResults();
GameCanvas.getSoundPlayer().play(0);
}
    else {

// game.hintCount rises on each win and is zeroed here on a loss, so it is a win streak.
game.hintCount=0;
game.moveCount+=points;
}
return true;
}
/**
 * Builds a hint list of cards that have a legal move and passes it to setLevelData; it always
 * returns true. Layout 2 checks playable cells, trying the foundation (pile 5, or 2 for cells on
 * pile 1) and then any cell. Other layouts record, for each pile, the lowest card index that can
 * move to another pile.
 */
public final boolean collectHints() {
int i=0;
if(gridLimit==2) {

for(int j=0;j<level.cellCount;j++) {

int i1=level.cellPiles[j];

int l1=level.cellIndex(i1,j);
if(!level.isPlayable(i1,l1))
continue;
int k2=5;
if(i1==1)
k2=2;
if(level.canMove(i1,l1,k2,-1))
{
hintFrom[i]=i1;
tileStates[i]=l1;
i++;
continue;
}

// Not movable to the foundation: look for any other cell that takes it.
int i3;
// Only the first accepting cell matters, so the scan ends as soon as the card is recorded.
outer:
for(i3=0;i3<level.cellCount;i3++) {
int j2;
int k1=level.cellPiles[j2=i3];
int i2=level.cellIndex(k1,j2);
if(level.canMove(i1,l1,k1,i2)) {
hintFrom[i]=i1;
tileStates[i]=l1;
i++;
break outer;
}
}
}

}
    else {


for(int i1=0;i1<level.pileCount;i1++) {
int l1=-1;
for(int i3=0;i3<level.pileSize(i1);i3++) {
for(int k2=0;k2<level.pileCount;k2++) {
if(k2==i1)
continue;
if(level.canMove(i1,i3,k2,-1)) {
l1=i3;
break;
}
}

if(l1!=-1)
break;
}

if(l1!=-1) {
hintFrom[i]=i1;
tileStates[i]=l1;
i++;
}
}

}
    setLevelData(hintFrom,tileStates,i);
return true;
}
/**
 * Moves the cursor pile's top card onto toCol's top. autoMoveActive is on only for the attempt.
 */
public final boolean tryMoveToPile(int toCol) {
autoMoveActive=true;
boolean flag=tryPick(cursorPile,level.topIndex(cursorPile),toCol,level.topIndex(toCol));
autoMoveActive=false;
return flag;
}
/**
 * Tries the value table with the cursor card, then the suit table, then both again with -1. The
 * first two attempts are skipped when no card is under the cursor, and a null value table is never
 * consulted.
 */
public final boolean tryMoveToAnyPile(char[] acceptedSuits,char[] acceptedValues) {
if(cursorIndex!=-1) {

if(acceptedValues!=null&&findMatchingCell(acceptedValues,cursorIndex,true))
return true;


if(findMatchingCell(acceptedSuits,cursorIndex,false))
return true;
}

if(acceptedValues!=null&&findMatchingCell(acceptedValues,-1,true))
return true;

return findMatchingCell(acceptedSuits,-1,false);
}
}
