/*
 * Loads broker URL, topic and delay from an ini file, shows a Swing window, connects an MQTT
 * client and then publishes an endless stream of numbered id messages to that topic. The settings
 * and the client live in static fields shared by every method. main builds the window, fills the
 * settings, then calls connecCloud before jsonToCloud, which needs the connected client. Each id
 * is also appended to the on-screen text area, and every 40000 ids a timestamped loop marker is
 * published first.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * The instance registers itself as the MQTT callback in connecCloud; its three handlers at the end
 * do nothing.
 */
public class SendCloudSequenceID implements MqttCallback {
    static MqttClient mqttclient;

    static String cloud_server  = new String();
    static String cloud_topic   = new String();
    
    static String delay = new String();
    
    static String display_documents= new String(); 

    /**
     * Every status line and sent id is appended here, so the text grows for as long as the program
     * runs.
     */
    static JTextArea documentLabel = new JTextArea("\n");

    private static void createWindow() {
        JFrame frame = new JFrame("Send Cloud Sequencial ID");
        
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        JLabel statusLabel = new JLabel("Data to Cloud: ",JLabel.CENTER);
        statusLabel.setPreferredSize(new Dimension(600, 30));

        
        JScrollPane scrollVertical = new JScrollPane(documentLabel);
        scrollVertical.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollVertical.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        scrollVertical.setPreferredSize(new Dimension(600, 200));
        
        JButton stopButton = new JButton("Stop the program");
      		
        
        frame.getContentPane().add(statusLabel,BorderLayout.PAGE_START);
        frame.getContentPane().add(scrollVertical,BorderLayout.CENTER);
        frame.getContentPane().add(stopButton,BorderLayout.PAGE_END);
        
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);

        
        // Exiting the JVM is how the endless publishing loop in jsonToCloud is ended.
        stopButton.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e)
                {
                    System.exit(0);

                }
            });
        
 
    }

    public static void main(String[] args) {
     	
      	createWindow();
    
    	
        try {

        	Properties prop = new Properties();
    		// The ini file is resolved against the working directory, and the stream is closed by
    		// try-with-resources even when loading fails.
    		try (FileInputStream ini = new FileInputStream("SendCloudSequenceID.ini")) { prop.load(ini); }

    		display_documents = prop.getProperty("display_documents");
    		cloud_server  = prop.getProperty("cloud_server"); 
    		cloud_topic = prop.getProperty("cloud_topic");
    		delay=prop.getProperty("delay");
    		// Only the server and topic are checked for null; a missing or non-numeric delay fails
    		// in the parseInt below with NumberFormatException, which lands in the same catch.
    		if(cloud_server == null || cloud_topic == null){
    		    throw new Exception("cloud_server or cloud_topic is missing");
    		}
    		// The delay must be a whole number of milliseconds
    		Integer.parseInt(delay);

           
        } catch (Exception e) {
            System.out.println("Error reading SendCloudSequenceID.ini file " + e);
            JOptionPane.showMessageDialog(null, "The SendCloudSequenceID inifile wasn't found or isn't valid.", "Send Cloud Sequencial ID",
                    JOptionPane.ERROR_MESSAGE);
            // The window stays open after this return, so the program keeps running idle until it
            // is closed.
            return;
        } 
        
        SendCloudSequenceID sensor = new SendCloudSequenceID();
        sensor.connecCloud();
        sensor.jsonToCloud();
         
    }

    public void connecCloud() {	
        try{
        	// The client id is a fixed prefix plus the topic, for example topic "ids" gives
        	// "SendCloudSequenceIDids".
        	mqttclient = new MqttClient (cloud_server, "SendCloudSequenceID"+cloud_topic); 
        	mqttclient.connect();
        	mqttclient.setCallback(this);   
        	// Subscribing to the same topic it publishes on means its own messages can be
        	// delivered back to messageArrived, which ignores them.
        	mqttclient.subscribe(cloud_topic);
        	documentLabel.append("Connection To Cloud Suceeded\n"); 
        	

        } catch (Exception e) {
              	// If the constructor failed the client is still null; if connect failed it exists
              	// but is disconnected, and jsonToCloud checks both cases.
              	e.printStackTrace();
              	documentLabel.append("Connection To Cloud Failed\n");
        }   
    }

    public void jsonToCloud()
    {
    /**
     *
     * jsonToCloud function, send a json with id increment numbers
     *
     */

    // Nothing is sent when the connection to the cloud failed
    if(mqttclient == null || !mqttclient.isConnected()){
        return;
    }

    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd 'at' HH:mm:ss z");

    
    
    String sensor_value = new String();
    
    // loop counts blocks of ids starting at 1, and loop_step is the position inside the current
    // block.
    int loop = 1;
    int sensor = 0;
    int sensor_id = 0;
    int loop_step = 0;
    
    while(sensor==0)
		{
    		sensor_id++;
    		// Trace: the first pass has loop_step 0, so "{Loop:1}" is sent before "{id:1}"; after
    		// id 40000 loop_step is 40000, the block resets, and "{Loop:2}" precedes "{id:40001}".
    		if(loop_step==0){
    		    documentLabel.append("loop number ....." + loop+ "\n");
    		              
    		     Date date = new Date(System.currentTimeMillis());
    		              
    		     documentLabel.append(formatter.format(date) + "\n");

    		     System.out.println("loop number ....." + loop + "\n");
    		     System.out.println(formatter.format(date));
    		           
    		     sensor_value=("{Loop:"+loop+"}");
    		     writeSensor(sensor_value);
                		
    		    }
    		loop_step = loop_step+1;
    		 sensor_value=("{id:"+sensor_id+"}");
    		documentLabel.append(sensor_value + "\n");
    		
    		
    		writeSensor(sensor_value);
    		
    	// Waits the delay (in milliseconds) read from the config file before sending the next id
    		
    	if(!delay.equals("0")){
			 try { 
				// Any value other than the exact string "0" is parsed again on each pass;
				// exceptions from sleep, including a negative delay, are swallowed so the next id
				// is sent without waiting.
				Thread.sleep(Integer.parseInt(delay));
			} catch(Exception ex){
			
			}
    	}
    		     
    		     
    		     // A new loop starts every 40000 ids
    		     if(loop_step > 39999){
    		                	 
    		    	loop = loop+1;
    		    	loop_step = 0;
    		              
    		     }
                		    	
    		 }
    }

    public void writeSensor(String data)
    {
    /**
     *
     * writeSensor function, sends the information of sensor by mqtt to cloud
     *
     */

    MqttMessage sensor_data;
 
  	try {
          sensor_data = new MqttMessage();
          sensor_data.setPayload(data.getBytes());
          // A failed publish is only printed; the id is not resent and the counter still moves on.
          mqttclient.publish(cloud_topic, sensor_data);
          
      
  	  }catch (MqttException e){
          e.printStackTrace();
    }
 }

    /**
     * A lost connection, incoming messages and delivery confirmations trigger no action here.
     */
    public void connectionLost(Throwable thrwbl) {

    }

    public void messageArrived(String string, MqttMessage mm)
    {
    }

    public void deliveryComplete(IMqttDeliveryToken imdt) {
    }

}
