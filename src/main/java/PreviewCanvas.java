/*
 * Shows a live camera stream on a MIDP canvas and turns soft keys and key presses into stream
 * requests. The constructor pads the channel to two digits, resets state through init and starts a
 * PlayStreamThread. That thread hands encoded frames back through receiveFrame, which decodes
 * them, may scale them with scaleImage, stores the result and repaints. paint draws either the
 * bare frame or a framed view with a title and quality label, shows a one-shot direction arrow,
 * and swaps the soft-key set whenever startPlay, stopPlay or init raise commandsDirty. Direction,
 * quality and channel changes update fields of this canvas first and then call reconnect or
 * buildUrl on the stream thread.
 */
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PreviewCanvas extends Canvas implements CommandListener{
private Display display=null;
   private Main mainApp = null;
   /**
    * Soft keys, where the number is the MIDP priority and lower values count as more important
    * when commands are folded into a menu. Only exit, back and start are attached up front; the
    * others are added or removed in paint according to playing.
    */
   private Command startCommand = new Command("开始播放",Command.ITEM,1);
   private Command stopCommand = new Command("停止播放",Command.ITEM,12);
   private static Command backCommand = new Command("返回登陆",Command.EXIT,1);
   private Command zoomCommand=new Command("画面缩放",Command.ITEM,1);
   private static Command betterImageCommand=new Command("图像更好",Command.ITEM,4);
   private static Command fasterImageCommand=new Command("图像更快",Command.ITEM,5);
   private static Command nextChannelCommand=new Command("下一通道",Command.ITEM,2);
   private static Command previousChannelCommand=new Command("上一通道",Command.ITEM,3);
   private static Command zoomInCommand = new Command("放大",Command.ITEM,6);
   private static Command zoomOutCommand = new Command("缩小",Command.ITEM,7);
   private static Command leftCommand = new Command("左转",Command.ITEM,8);
   private static Command rightCommand = new Command("右转",Command.ITEM,9);
   private static Command upCommand = new Command("向上",Command.ITEM,10);
   private static Command downCommand = new Command("向下",Command.ITEM,11);
   private static Command exitCommand = new Command("退出程序",Command.ITEM,13);
   private PlayStreamThread streamThread;
   /**
    * Zoom cycle state. "SSSize" shows the decoded frame as it is, "MSSize" scales it to 240x192
    * and "LSSize" stretches it to the whole canvas; toggleSize keeps largeView and fullSizeView in
    * step with it.
    */
   private String sizeMode="";   
   private boolean largeView=false;
   private boolean fullSizeView=false;
   private boolean playing=false;
   public String userName="";
   public String password="";
   public String serverName="";
   public String port="";
   public String channelNo="";
   /**
    * Quality level as a decimal string, kept between 20 and 50 in steps of 10 by adjustQuality and
    * the number keys; paint has labels only for those four values.
    */
   String qualityLevel="";
   /**
    * Pending camera move code ("left", "rght", "upup", "down", "zmin", "zout"), or the string
    * "null" when there is none; the code also names the indicator image that paint loads.
    */
   String direction="";
   /**
    * Highest channel, parsed on every channel change; channels wrap between 1 and this value.
    */
   private String maxChannelNo="50";
   /**
    * Raised whenever playing changes. paint then rebuilds the soft keys and clears it, so the swap
    * waits for the next paint that has an image.
    */
   private boolean commandsDirty=true;
   private Image frameImage=null;
   /**
    * True when the last frame was stretched to the full canvas; paint then draws it at the origin
    * with no background, title or quality label.
    */
   private boolean fullFrame=false;
   /**
    * Label value, copied from qualityLevel only when a frame is decoded for a framed view, so the
    * label follows the frame on screen rather than a pending request.
    */
   private String displayedQuality=""; 
   /**
    * Set by setDirection so the next paint draws the arrow once; paint then clears it and resets
    * direction.
    */
   private boolean directionPending=false; 
   /**
    * receiveFrame counts frames and forces a garbage collection once the count passes gcInterval;
    * toggleSize lowers the interval for the larger views, whose scaling allocates extra pixel
    * arrays per frame.
    */
   private int frameCounter=0;
   private int gcInterval=80; 
   public PreviewCanvas(Display display, Main mainApp, String serverName, String port,String channel_no,
                        String maxChannelNo, String userName, String password) {
	 this.display = display;
     this.mainApp = mainApp; 
     this.serverName = serverName; 
     this.port=port;
     this.userName=userName;
     this.password=password;
     this.maxChannelNo=maxChannelNo;
     // Keeps the last two digits after left padding, so "5" becomes "05" and "12" stays "12".
     channel_no="00"+channel_no;
     channel_no=channel_no.substring(channel_no.length()-2);
     this.channelNo=channel_no;
     this.qualityLevel="20";
     // init must run before startPlay: it sets playing to false, and startPlay then turns it back
     // on and marks the commands dirty.
     init();
     startPlay();
	}
   /**
    * Puts the canvas back into its idle state: small view, lowest quality, no pending move, the
    * placeholder image and only the exit, back and start soft keys. It runs again when an error
    * alert is dismissed; adding a command that is already present has no effect in MIDP.
    */
   private void init(){
	  sizeMode="SSSize";
	  playing=false;
	  largeView=false;
	  fullSizeView=false;
      direction="null";
      qualityLevel="20";
      commandsDirty=true;
      addCommand(exitCommand);
      addCommand(backCommand);
      addCommand(startCommand);
      setCommandListener(this);     
      try{
    	  // If the placeholder cannot be loaded, frameImage keeps its previous value (null on the
    	  // first call) and paint draws nothing until a frame arrives.
    	  frameImage=Image.createImage("/macro100.png");
    	  displayedQuality=qualityLevel;
          fullFrame=false;
          repaint();
      }catch(IOException e){
    	  e.printStackTrace();
      }
   }
    /**
     * Dispatches by reference comparison with the command fields. Every branch ends in a repaint,
     * so the soft-key set and any direction arrow are refreshed.
     */
    public final void commandAction(Command command, Displayable disp) {
    	if(command == startCommand){
        	startPlay();
        }else if(command==zoomCommand){
        	toggleSize();
        }else if(command == stopCommand){
    		stopPlay();
        }else if(command == zoomInCommand){
        	setDirection("zmin");
        }else if(command == zoomOutCommand){
        	setDirection("zout");
        }else if(command == leftCommand){
        	setDirection("left");
        }else if(command == rightCommand){
        	setDirection("rght");
        }else if(command == upCommand){
        	setDirection("upup");
        }else if(command == downCommand){
        	setDirection("down");
        }else if(command == betterImageCommand){
        	adjustQuality(true);
        }else if(command == fasterImageCommand){
        	adjustQuality(false);
        }else if(command == nextChannelCommand){
        	changeChannel(true);
        }else if(command == previousChannelCommand){
        	changeChannel(false);
        }else if(command == exitCommand){
        	// The stream is stopped before leaving, both when exiting and when returning to a
        	// fresh login form.
        	stopPlay();
        	mainApp.exitApp();
        }else if(command==backCommand){
         	stopPlay();
         	mainApp.loginForm = new LoginForm(display, mainApp);
        	display.setCurrent(mainApp.loginForm);
        }else if(command == Alert.DISMISS_COMMAND){
        	init();
        	display.setCurrent(this);
        }
        this.repaint();
    }    
    /**
     * Digits 1 and 3 zoom, 2, 5, 8 and 0 pick quality 20 to 50, and star and pound step the
     * channel down and up. Both switches run for every key, so a key that also maps to a game
     * action triggers both its digit action and its direction or zoom-toggle action.
     */
    protected final void keyPressed(int key) {             
        switch(key) {
        case Canvas.KEY_NUM1:
        	setDirection("zout");
        	break;
        case Canvas.KEY_NUM3:
            setDirection("zmin");
            break;
        case Canvas.KEY_NUM2:
            setQuality("20");
            break;
        case Canvas.KEY_NUM5:
            setQuality("30");
            break;
        case Canvas.KEY_NUM8:
            setQuality("40");
            break;
        case Canvas.KEY_NUM0:
            setQuality("50");
            break;
        case Canvas.KEY_STAR:
            changeChannel(false);
            break;
        case Canvas.KEY_POUND:
            changeChannel(true);
            break;
        }
        switch(getGameAction(key)){
        case Canvas.LEFT:
            setDirection("left");
            break;
        case Canvas.RIGHT:
            setDirection("rght");
            break;
        case Canvas.UP:
            setDirection("upup");
            break;
        case Canvas.DOWN:
            setDirection("down");
            break;
        case Canvas.FIRE: 
            toggleSize();
            break;      
        }
        this.repaint();
    }
    /**
     * The field is set before reconnect is called, so anything reconnect reads from this canvas
     * already holds the new move; directionPending makes the next paint show the arrow.
     */
    private void setDirection(String direction){
        this.direction=direction;
        streamThread.reconnect();
        directionPending=true;
    }
    private void setQuality(String quality){
    	qualityLevel=quality;
    	streamThread.buildUrl();
    }
    /**
     * Steps by 10 within 20..50. Increasing stops at 50, and decreasing needs a level of at least
     * 30, so 30 goes to 20 while 20 stays. buildUrl is called even when the level did not change.
     */
    private void adjustQuality(boolean increase){
    	int level=Integer.parseInt(qualityLevel);
    	if(increase){
    		if(level<50){
    			level+=10;
    			qualityLevel=String.valueOf(level);
    		}
    	}else
    		if(level>29){
    			level-=10;
    			qualityLevel=String.valueOf(level);
    		}
    	streamThread.buildUrl();
    }
    /**
     * Wraps around: with maxChannelNo "50", up from 50 gives 1 and down from 1 gives 50. The
     * result is padded back to two digits as in the constructor.
     */
    private void changeChannel(boolean channelUp){
    	int newChannelNo=Integer.parseInt(this.channelNo);
    	if(channelUp)
    		if(newChannelNo<Integer.parseInt(maxChannelNo))
    			newChannelNo++;
    		else 
    			newChannelNo=1;    		
    	else{
    		if(newChannelNo>1)
    		   newChannelNo--;
    		else
    		   newChannelNo=Integer.parseInt(maxChannelNo);
    	}
    	String channel=String.valueOf(newChannelNo);
    	channel="00"+channel;
    	channel=channel.substring(channel.length()-2);
    	this.channelNo=channel;
    	streamThread.buildUrl();
    }
    /**
     * Cycles the view. On a canvas at least 240 pixels wide it goes SSSize, MSSize, LSSize and
     * back; narrower canvases skip MSSize. Each step resets the GC interval, which also forces an
     * immediate collection.
     */
    private void toggleSize(){
        if(sizeMode.equals("LSSize")){
            sizeMode="SSSize";
            largeView=false;
            fullSizeView=false;
            setGcInterval(100);
        }else if(sizeMode.equals("SSSize")&&getWidth()>239){
            sizeMode="MSSize";
            largeView=true;
            fullSizeView=false;
            setGcInterval(60);
        }else{
            sizeMode="LSSize";
            largeView=true;
            fullSizeView=true;
            setGcInterval(30);
        }
    }
   /**
    * Nearest-neighbour scaling. Two error-accumulation passes build rowMap and columnMap, and the
    * pixel loop then samples the source through them. Each pass runs max(source, destination)+1
    * steps, adds the source size to one sum and the destination size to the other, and advances
    * the source or destination index whenever its sum passes the step count. A height of 2 scaled
    * to 4 gives rowMap [0,0,1,1]; a height of 4 scaled to 2 gives [1,3].
    */
   private static Image scaleImage(Image image, int destinationWidth, int destinationHeight){
        int sourceWidth = image.getWidth();
        int sourceHeight = image.getHeight();
        // The whole source is read into one ARGB array, so the source and destination pixel arrays
        // are held in memory at the same time.
        int[] sourceRGBArray = new int[sourceWidth * sourceHeight];
        image.getRGB(sourceRGBArray, 0, sourceWidth, 0, 0, sourceWidth, sourceHeight);
        // source row for each destination row, source column for each destination column
        int[] rowMap = new int[destinationHeight];
        int[] columnMap = new int[destinationWidth];
        int sourceRow = 0;
        int targetRow = 0;
        int rowStepSum = 0;
        int rowStepChange = 0;
        // Using the larger height as the step count keeps the destination index from advancing
        // more than one row per step, so every destination row is written; with equal heights the
        // map is the identity.
        int rowSteps = sourceHeight > destinationHeight ? sourceHeight : destinationHeight;
        for (int k = 0; k <= rowSteps; k++) {
            rowMap[targetRow] = sourceRow;
            rowStepSum += sourceHeight;
            rowStepChange += destinationHeight;
            if (rowStepSum > rowSteps) {
                rowStepSum -= rowSteps;
                sourceRow++;
            }
            if (rowStepChange > rowSteps) {
                rowStepChange -= rowSteps;
                targetRow++;
            }
        }
        int sourceColumn = 0;
        int targetColumn = 0;
        int columnStepSum = 0;
        int columnStepChange = 0;
        int columnSteps = sourceWidth > destinationWidth ? sourceWidth : destinationWidth;
        for (int k = 0; k <= columnSteps; k++) {
            columnMap[targetColumn] = sourceColumn;
            columnStepSum += sourceWidth;
            columnStepChange += destinationWidth;
            if (columnStepSum > columnSteps) {
                columnStepSum -= columnSteps;
                sourceColumn++;
            }
            if (columnStepChange > columnSteps) {
                columnStepChange -= columnSteps;
                targetColumn++;
            }
        }
        int[] newRGBArray = new int[destinationWidth * destinationHeight];
        int newIndex = 0;
        int sourceIndex = 0;
        // -1 matches no real row, so the first destination row is always sampled; in the 2-to-4
        // example, rows 1 and 3 are then filled by copying.
        int oldRow = -1;
        for(int y = 0; y < destinationHeight; y++){
            if (oldRow != rowMap[y]){
                // Moves the source offset to the mapped source row before it is sampled.
                sourceIndex = rowMap[y] * sourceWidth;
                for(int x = 0; x < destinationWidth; x++)
                {
                    newRGBArray[newIndex + x] = sourceRGBArray[sourceIndex + columnMap[x]];
                }
            }
            else{
                // same source row as before: copy the previous destination row
                System.arraycopy(newRGBArray, newIndex - destinationWidth, newRGBArray, newIndex, destinationWidth);
            }          
            oldRow = rowMap[y];
            newIndex += destinationWidth;
        }
        // processAlpha is false, so the scaled image is treated as fully opaque.
        return Image.createRGBImage(newRGBArray, destinationWidth, destinationHeight, false);
    }
   /**
    * Draws only once a frame or the placeholder exists; the soft-key rebuild further down sits
    * inside the same null check, so it also waits for an image.
    */
   protected final void paint(Graphics g) {
        if(frameImage!=null)
        {
            if(fullFrame)
                g.drawImage(frameImage,0,0,Graphics.TOP|Graphics.LEFT);
            else
            {
                g.setColor(0);
                g.fillRect(0,0,getWidth(),getHeight());
                int widthFrame=frameImage.getWidth();
                int heightFrame=frameImage.getHeight();
                // Centring offsets from half the free space. A 176-pixel-wide frame on a 240-wide
                // canvas starts at x 32; a frame larger than the canvas gets a negative offset and
                // is clipped on both sides.
                int frameX=getWidth();
                frameX-=widthFrame;
                frameX=frameX>>1;
                int frameY=getHeight();
                frameY-=heightFrame;
                frameY=frameY>>1;
                //绘制顶部的标题
                g.setColor(0);
                g.fillRect(0,0,getWidth(),getHeight());
                g.setColor(0x00FF00);
                Font font=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_MEDIUM);
                g.setFont(font);
                String titleString="服务器:"+serverName+" 通道:"+channelNo;
                // The title and the quality label are centred the same way, by halving the width
                // left over.
                int titleXpos=getWidth()-font.stringWidth(titleString);
                titleXpos=titleXpos>>1;
                int yPos=5;
                g.drawString(titleString,titleXpos,yPos,Graphics.TOP|Graphics.LEFT);
                g.drawImage(frameImage,frameX,frameY,Graphics.TOP|Graphics.LEFT);
                // A level other than 20, 30, 40 or 50 leaves the label empty, and the colour stays
                // the title's green.
                String imageQuality="";
                if(displayedQuality.equalsIgnoreCase("20")){
                    g.setColor(0xffff00);
                    imageQuality="当前画质：默认";
                }else if(displayedQuality.equalsIgnoreCase("30")){
                    g.setColor(0xff00ee);
                	imageQuality="当前画质：中等";
                }else if(displayedQuality.equalsIgnoreCase("40")){
                    g.setColor(0x00ffee);
                	imageQuality="当前画质：良好";
                }else if(displayedQuality.equalsIgnoreCase("50")){
                    g.setColor(0xff0000);
                	imageQuality="当前画质：优秀";
             }
             Font imageQualityFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_UNDERLINED,Font.SIZE_MEDIUM);
             g.setFont(imageQualityFont);
             int xPos=getWidth()-imageQualityFont.stringWidth(imageQuality);
             xPos=xPos>>1;
             // The label's top sits one font height plus 10 pixels above the bottom edge.
             g.drawString(imageQuality,xPos,getHeight()-imageQualityFont.getHeight()-10,Graphics.TOP|Graphics.LEFT);
            }
            // The arrow is shown for a single paint: the flag and the direction are cleared
            // whether or not the image loaded, so later paints draw without it.
            if(directionPending)
            {   
                if(!direction.equalsIgnoreCase("null"))
                {
                    Image directionIndicator = null;
                    try
                    {
                         // The resource name is the move code itself, for example "/left.png".
                         directionIndicator = Image.createImage("/"+direction+".png");
                    }
                    catch(IOException e){e.printStackTrace();}
                    if(directionIndicator != null){
                        if(direction.equalsIgnoreCase("left")){
                            g.drawImage(directionIndicator,0, (getHeight()>>1) - 15, Graphics.LEFT|Graphics.TOP);
                        }else if(direction.equalsIgnoreCase("rght")){
                            // The right arrow is anchored by its right side, so it touches the
                            // right edge whatever its width.
                            g.drawImage(directionIndicator, getWidth(), (getHeight()>>1) - 15, Graphics.RIGHT|Graphics.TOP);
                        }else if(direction.equalsIgnoreCase("upup")){
                            g.drawImage(directionIndicator, (getWidth()>>1) - 15, 0, Graphics.LEFT|Graphics.TOP);
                        }else if(direction.equalsIgnoreCase("down")){
                            g.drawImage(directionIndicator, (getWidth()>>1) - 15, getHeight()-8 , Graphics.LEFT|Graphics.TOP);
                        }else if(direction.equalsIgnoreCase("zout")){
                            g.drawImage(directionIndicator, (getWidth()>>1) - 30, (getHeight()>>1) - 15, Graphics.LEFT|Graphics.TOP);
                        }else if(direction.equalsIgnoreCase("zmin")){
                            g.drawImage(directionIndicator, getWidth()>>1, (getHeight()>>1) - 15, Graphics.LEFT|Graphics.TOP);
                        }
                    }
                }
                directionPending=false;
                direction="null";
            }
            if(commandsDirty)
            {
                // When playing, the start key is swapped for the full control set; when stopped,
                // every control is removed and start comes back. addCommand and removeCommand
                // ignore commands that are already present or absent, so running either branch
                // again has no further effect.
                if(playing)
                {
                    removeCommand(startCommand);
                    addCommand(zoomCommand);
                    addCommand(betterImageCommand);
                    addCommand(fasterImageCommand);
                    addCommand(previousChannelCommand);
                    addCommand(nextChannelCommand);
                    addCommand(zoomOutCommand);
                    addCommand(zoomInCommand);
                    addCommand(leftCommand);
                    addCommand(rightCommand);
                    addCommand(upCommand);
                    addCommand(downCommand);
                    addCommand(stopCommand);
                }
                else
                {
                    removeCommand(betterImageCommand);
                    removeCommand(fasterImageCommand);
                    removeCommand(previousChannelCommand);
                    removeCommand(nextChannelCommand);
                    removeCommand(zoomOutCommand);
                    removeCommand(zoomInCommand);
                    removeCommand(leftCommand);
                    removeCommand(rightCommand);
                    removeCommand(upCommand);
                    removeCommand(downCommand);
                    removeCommand(stopCommand);
                    removeCommand(zoomCommand);
                    addCommand(startCommand);
                }
                commandsDirty=false;
            }
        }
    }
    /**
     * Creates and starts a new PlayStreamThread bound to this canvas, replaces the streamThread
     * reference with it, and flags the soft keys for the playing set.
     */
    private void startPlay()
    {
        streamThread=new PlayStreamThread(this);
        streamThread.start();
        playing=true;
        commandsDirty=true;
    }
    /**
     * The null check covers calls made before any thread exists. Direction is cleared so no arrow
     * is pending, and the GC interval returns to the idle value of 80.
     */
    private void stopPlay()
    {
        if(streamThread!=null)
            streamThread.stopStreaming();
        playing=false;
        commandsDirty=true;
        direction="null";
        setGcInterval(80);
    }
    /**
     * Decodes one encoded frame and picks its size from the view flags: the full view scales to
     * the canvas, the medium view to 240x192, and the small view keeps the decoded size. A frame
     * that fails to decode or scale is dropped silently and the previous frameImage stays, but a
     * repaint still happens.
     */
    public final void receiveFrame(byte[] imageData)
    {
        if(largeView)
        {
            // Inside this branch largeView is true, so this equals fullSizeView.
            fullFrame=largeView&&fullSizeView;
            if(fullSizeView)
            {
                try
                {
                    frameImage=scaleImage(Image.createImage(imageData,0,imageData.length),getWidth(),getHeight());
                }
                catch(Exception badImage){}
            }
            else{
            	// displayedQuality is not updated in the full view, which draws no label.
            	displayedQuality=qualityLevel;
                try
                {
                    frameImage=scaleImage(Image.createImage(imageData,0,imageData.length),240,192);
                }
                catch(Exception badImage){}
           }
        }
        else{
            fullFrame=false;
            displayedQuality=qualityLevel;
            try
            {
            	frameImage=Image.createImage(imageData,0,imageData.length);
            }
            catch(Exception badImage){}
        }
        repaint();
        // With gcInterval 80, the counter climbs from 0 to 80 over 80 frames and the 81st frame
        // resets it and collects, so a collection runs every gcInterval+1 frames.
        if(frameCounter<gcInterval){
            frameCounter++;
        }else{
            frameCounter=0;
            System.gc();
            Thread.yield();
        }    
    }
    /**
     * Resets the counter so counting restarts under the new interval, and collects at once when
     * the view mode changes.
     */
    private void setGcInterval(int newInterval){
        gcInterval=newInterval;
        frameCounter=0;
        System.gc();
        Thread.yield();
    }
    /**
     * Shows an error alert that stays until it is dismissed. Because this canvas is the alert's
     * listener, the dismissal comes back to commandAction, which resets the canvas with init and
     * shows it again.
     */
    public final void showError(String title, String message){
       Alert errorAlert = new Alert(title, message, null, AlertType.ERROR);
       errorAlert.setTimeout(Alert.FOREVER);
       errorAlert.setCommandListener(this);
       display.setCurrent(errorAlert);
    }
    
}
