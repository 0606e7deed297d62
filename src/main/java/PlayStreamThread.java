/*
 * Fetches frames from /play in a loop, one HTTP request per frame, with parameters taken from the
 * PreviewCanvas: server, port, channel, user, password, direction and quality. Each response body
 * is read to end of stream into a byte array and handed to session.receiveFrame. The loop runs
 * until stopStreaming clears running, which also happens on any I/O error, after which
 * session.showError reports the problem.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class PlayStreamThread extends Thread {

    private PreviewCanvas      session;
    private boolean            running          = true;
    private String             url              = "";
    /**
     * Set by reconnect so the next pass uses the URL reconnect just built instead of rebuilding
     * it.
     */
    private boolean            reconnectPending = false;
    private int                lastByte = 0;
    private byte[]           data=null;
    private InputStream        inputStream      = null;
    private ByteArrayOutputStream buffer=null;
    private HttpConnection     connection       = null;

    public PlayStreamThread(PreviewCanvas session) {
        this.session = session;
        running = true;
    }

    public synchronized final void run() {

    	// The first pass rebuilds this anyway, since reconnectPending starts false.
    	url = "http://" + session.serverName + ":" + session.port
        + "/play?chn=" + session.channelNo + "+usr=" + session.userName
        + "+pwd=" + session.password+ "+ptz=" + session.direction +"+quality=" 
        + session.qualityLevel;

        while (running) {

        	// 参数改变后重新生成请求地址
        	if(reconnectPending)
        	{
            reconnectPending =false;
    	}
        	else
        	buildUrl();
                try {
                        connection = (HttpConnection) Connector.open(url);
                        
                        inputStream = connection.openInputStream();

                        buffer=new ByteArrayOutputStream();
                        
                        // 读取一帧的全部数据
                        while ((lastByte = inputStream.read()) != -1)
                        {	
                        	buffer.write(lastByte);
                        }
                        
                        data=buffer.toByteArray();
                        
                        // Hands over a new array for each frame; the fields drop their references
                        // right after.
                        session.receiveFrame(data);
                        
                     data=null;
                      buffer.close();
                      inputStream.close();
                      
                      connection.close();
                        
                } catch (IOException ioe) {

                	ioe.printStackTrace();
                	try {
                		if (inputStream != null) inputStream.close();
                		if (connection != null) connection.close();
                	} catch (IOException e) {
                		e.printStackTrace();
                	}
                  	// Ends the loop after this pass, so a single failed request stops the stream
                  	// for good.
                  	stopStreaming();
                	  
                    session.showError("错误","远程服务器发生错误！请退出");

                }

            } 
    }

	public final void buildUrl()
	{
		url = "http://" + session.serverName + ":" + session.port
        + "/play?chn=" + session.channelNo + "+usr=" + session.userName
        + "+pwd=" + session.password+ "+ptz=" + session.direction +"+quality=" 
        + session.qualityLevel;
	}
	
	public final void reconnect()
	{
		url = "http://" + session.serverName + ":" + session.port
        + "/play?chn=" + session.channelNo + "+usr=" + session.userName
        + "+pwd=" + session.password+ "+ptz=" + session.direction +"+quality=" 
        + session.qualityLevel;
		reconnectPending=true;

	}

    /**
     * Clearing running lets the loop exit before its next request; the 30 ms sleep runs on
     * whichever thread calls this.
     */
    public final void stopStreaming() {
    	running=false;
    	
        try {
            Thread.sleep(30);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
