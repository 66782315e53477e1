/*
 * Builds a Swing window that checks the app version with a server, then shows a contact form below
 * a globe image and, on Submit, pings each data centre listed by the server from a background
 * thread. The static fields are the shared state: Utils fills the parallel data-centre lists and
 * the result lists, and reads the form fields and numPings. createAndShowGUI runs first on the
 * event thread, and doForm builds the form only when the version check returns 1. doPings needs
 * the lists and panels that doForm sets up, shows the results as an HTML table, then sends them to
 * the server in one request URL.
 */
package layout;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;

import org.json.JSONObject;

public class GlobePing {
	public static String results;
	public static JPanel form;
	public static JPanel buttonForm;
	public static ImageIcon throb;
	/**
	 * Form inputs exist from class load, so doForm only places them in the grid; 10 is the
	 * preferred column count.
	 */
	public static JTextField fName = new JTextField(10);
	public static JTextField fEmail = new JTextField(10);
	public static JTextField fCompany = new JTextField(10);
	public static JTextField fCountry = new JTextField(10);
	public static JTextField fRegion = new JTextField(10);
	public static JTextField fCity = new JTextField(10);
	public static JTextField fZIP = new JTextField(10);
	public static JTextField fNumPings = new JTextField(10);
	public static JCheckBox fEmailMe = new JCheckBox();
	/**
	 * Third grid cell of the Name row, holding the required-field message set by doPings.
	 */
	public static JLabel eName = new JLabel("");
	public static JLabel status;
	public static JLabel statusLabel;
	public static JLabel retest;

	public static String version = "2.5";
	public static String appTitle = "Acme Connectivity Tester";
	/**
	 * Echo count passed to ping; starts at 4 and is changed only by Utils.validatePings, when the
	 * field holds 1 to 100.
	 */
	public static int numPings = 4;
	/**
	 * Base server URL, overridable with the bURL system property; the download, resource and
	 * upload URLs are built from it, so the property must be set before the class loads.
	 */
	public static String bURL = System.getProperty("bURL", "https://www12-back.acme.example/web/community/");
	public static String appDownloadURL = bURL+"connectivity-test-download";
	/**
	 * Utils appends a command name, getVersion or getDataCenters, as the value of CMD.
	 */
	public static String resourceURL = bURL+"pingtest?p_p_id=pingTest_WAR_pingTestportlet&p_p_lifecycle=2&p_p_mode=view&p_p_resource_id=generateData&CMD=";
	public static String stdMs = "Failed to retrieve";
	public static JFrame frame = new JFrame(appTitle+" "+version);
	/**
	 * ips, cities, countries, xpos and ypos are parallel lists filled by Utils.getDCData, so index
	 * x describes one data centre in doPings and Utils.doResults.
	 */
	public static ArrayList<String> ips = new ArrayList<String>();
	public static ArrayList<String> cities    = new ArrayList<String>();
	public static ArrayList<String> countries = new ArrayList<String>();
	/**
	 * Pixel position in the globe panel where the throbber sits while that data centre is pinged.
	 */
	public static ArrayList<Integer> xpos = new ArrayList<Integer>();
	public static ArrayList<Integer> ypos = new ArrayList<Integer>();
	public static ArrayList<String> packets = new ArrayList<String>();
	/**
	 * responseTimes and packetData get entries from doCommand, one per data centre. doPings empties
	 * them before each test, so they stay aligned with ips.
	 */
	public static ArrayList<String> responseTimes = new ArrayList<String>();
	public static ArrayList<String> packetData = new ArrayList<String>();
	public static JPanel container;
    static JPanel statusPanel;
	public static JLabel pingLabel;
	public static JLabel imageLabel;
	public static JPanel image;
	public static String externalIP;

    
    /**
     * Stacks the globe panel, then the panel chosen by the version check, then a spacer, and packs
     * only after all are added so the window is sized to them.
     */
    private static void createAndShowGUI(Class thisClass) {
    	//Create and set up the window.
        container = new JPanel();
    	container.setLayout(new BoxLayout(container, BoxLayout.Y_AXIS));
    	
    	JPanel imagePanel = new JPanel();
    	// Absolute positioning: every label here is placed with setBounds, which lets doPings move
    	// the throbber to each data centre's coordinates.
    	imagePanel.setLayout(null);
    	
    	try {
        	imagePanel.setLayout(null);
			throb = new ImageIcon( thisClass.getClassLoader().getResource("throb.gif") );
	     	imageLabel = new JLabel(); 
	     	imageLabel.setIcon(throb);
	     	imagePanel.add(imageLabel);
	     	// The throbber stays hidden until a test starts.
	     	imageLabel.setVisible(false);

	     	ImageIcon globe = new ImageIcon( thisClass.getClassLoader().getResource("globe.gif") );
	     	JLabel globeLabel = new JLabel(); 
	     	globeLabel.setIcon(globe);
	     	imagePanel.add(globeLabel);
	     	globeLabel.setBounds(20,20,globe.getIconWidth(),globe.getIconHeight());
	     	container.add(imagePanel);
	     	// Globe drawn at (20,20) plus a margin: a 300 by 200 globe gives a 340 by 250
	     	// preferred size.
	     	Dimension sz = new Dimension(globe.getIconWidth()+40, globe.getIconHeight()+50);
	     	imagePanel.setPreferredSize(sz);
	     	
	     	pingLabel = new JLabel();
	     	imagePanel.add(pingLabel);
	     	// pingLabel shares the globe's origin and extends past it, so the status text overlays
	     	// the globe with room to spare.
	     	pingLabel.setBounds(20,20,globe.getIconWidth()+400,globe.getIconHeight()+400);
		} 
    	catch (Exception e) {
			e.printStackTrace(); 
		}
    	
    	// 1 means this version is listed by the server, 2 means it is not, anything else means the
    	// server could not be reached; only case 1 builds the form.
    	int check = Utils.isVersionValid();
    	
		if ( check == 1 ){
		    doForm();
    	}
		
		else if ( check == 2 )	Utils.doInvalidVersion();
		
		else Utils.doNoConnectivity();
    	
    	container.add(new JLabel("<html><br><br></html>"));
        frame.setContentPane(container);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.pack();   
        frame.setVisible(true);
    }
    
    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        javax.swing.SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // this is the anonymous Runnable; only its class loader is used, to find the gif
                // resources on the classpath.
                createAndShowGUI(this.getClass());
            }
        });
    }

	/**
	 * Builds the hidden status panel, loads the data centres, then the form and buttons, adding
	 * each to container in display order; it blocks on the network calls for the data-centre list,
	 * external IP and geolocation.
	 */
	public static void doForm(){
		// status panel
    	statusPanel = new JPanel();
    	statusLabel = new JLabel();
        Font font = statusLabel.getFont();
        // Clears only the bold bit of the label's style, keeping any italic.
        statusLabel.setFont(font.deriveFont(font.getStyle() & ~Font.BOLD));
        statusPanel.add(statusLabel);
        statusLabel.setVerticalAlignment(JLabel.TOP);
        
        retest = new JLabel();
    	retest.setText("<html><br>Your tests were successfuly completed. Thank you. <a href=\"#\">Test again &raquo;</a><br></html>");
    	retest.setVisible(false);
    	statusPanel.add(retest);
		retest.setCursor(new Cursor(Cursor.HAND_CURSOR));
		// Test again resets the UI to the form. The next test starts with empty result lists.
		retest.addMouseListener(new MouseAdapter()
		{
		    public void mouseClicked(MouseEvent e)
		    {
		    	form.setVisible(true);
		    	buttonForm.setVisible(true);
		    	retest.setVisible(false);
		    	statusLabel.setText("");
		    	statusPanel.setVisible(false);
		    }
		});
    	
        //Lay out the panel.
    	statusPanel.setLayout(new SpringLayout());
        // 2 rows by 1 column: the result table above the Test again link; both must be added
        // before the grid is made.
        SpringUtilities.makeCompactGrid(statusPanel, 2,1, 30,30, 0, 10);
    	container.add(statusPanel);
    	statusPanel.setVisible(false);

    	// Fills the data-centre lists once; doPings loops over whatever this loaded, so a failed
    	// fetch leaves nothing to ping.
    	Utils.getDCData();

		//Build form
    	form = new JPanel(new SpringLayout());

    	// Rows must be added in grid order: label, field, third cell. Name is required, so doField
    	// adds no third cell and eName fills it.
    	Utils.doField("Name:", fName, true);
    	form.add(eName);
        eName.setForeground(Color.RED);

        Utils.doField("Email:", fEmail, false);
        Utils.doField("Company:", fCompany, false);
        Utils.doField("Country:", fCountry, false);
        Utils.doField("Region:", fRegion, false);
        Utils.doField("City:", fCity, false);
        Utils.doField("ZIP Code:", fZIP, false);
        Utils.doField("Number of Echo Tests:", fNumPings, false);
        Utils.doCheckbox("Email me the results:  ", fEmailMe, true);

        //Lay out the panel.
        SpringUtilities.makeCompactGrid(form, 9,3, 30,30, 10, 10);
        form.setOpaque(true);
        container.add(form);
        
        // Fill the non-optional data
        fNumPings.setText(Integer.toString(numPings));
        
        // Now get location data from IP :-)
        externalIP = Utils.getExternalIP();
        // A null or incomplete geolocation reply throws here and is printed, leaving the remaining
        // location fields for the user to fill.
        try{
	        JSONObject geo = Utils.getGeoLocation(externalIP);
	        fCountry.setText(geo.getString("country_name"));
	        fRegion.setText(geo.getString("region_name"));
	        fCity.setText(geo.getString("city"));
	        fZIP.setText(geo.getString("zipcode"));
        }
        catch(Exception e){ System.out.println(e); }
        
		JButton but = new JButton("Submit");
		JButton cBut = new JButton("Cancel");
        buttonForm= new JPanel(new SpringLayout());
        buttonForm.add(but);
        buttonForm.add(cBut);
        but.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                doPings(e);
            }
        });
		cBut.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Closes the window without running a test.
				frame.dispose();
			}
		});

		SpringUtilities.makeCompactGrid(buttonForm, 1,2, 30,30, 10, 10);
        buttonForm.setOpaque(true);
        container.add(buttonForm);
	}

	/**
	 * Runs the test on a new thread so the blocking ping processes and HTTP calls do not hold up
	 * the event thread; each click starts its own thread.
	 */
	public static void doPings(ActionEvent e){
		Thread t = new Thread(new Runnable() {
      		public void run() {
				 try{
					 // Checked before anything is hidden, so a missing name keeps the form on
					 // screen; a name of only spaces passes this test.
					 if ( fName.getText().equals("") ){
						 eName.setText("Required field");
						 return;
					 }
					 
					 imageLabel.setVisible(true);
					 eName.setText("");
					 form.setVisible(false);
					 buttonForm.setVisible(false);
					 statusPanel.setVisible(true);
					 
					 // Must run before the loop, since Utils.doCommand reads numPings for each
					 // ping.
					 Utils.validatePings(); // Make sure number has correct value
					 responseTimes.clear(); packetData.clear();
					 
        		 	 String tableStart = "<table cellpadding=\"3\"><tr><td></td><td><b><u>Packet Data</u></b></td><td><b><u>Latency</u></b></td></tr>";
        		 	 String tableBody = "";
					 
	        		 // One blocking ping per data centre, in list order; statusLabel is rebuilt
	        		 // from the growing table after each, so rows appear as they finish.
	        		 for (int x=0; x<ips.size(); x++){
	     		 		  // Moves the throbber onto this data centre's spot on the globe.
	     		 		  imageLabel.setBounds(xpos.get(x),ypos.get(x),throb.getIconWidth(),throb.getIconHeight());
	     		 		  imageLabel.setVisible(true);
	     		 		  pingLabel.setText("Contacting the Acme "+cities.get(x)+" server ("+ips.get(x)+"). Please wait...");
	     		 		  Utils.doCommand(x);
	     		 		  tableBody += "<tr><td><b>"+cities.get(x)+"<br>("+ips.get(x)+")</b></td><td>"+packetData.get(x)+"</td><td>"+responseTimes.get(x)+"</td></tr>";
	     		 		  statusLabel.setText("<html>"+tableStart + tableBody + "</table></html>");
	        		 }
	        		 
	        		 pingLabel.setText("");
	        		 String baseURL = bURL+"pingtest/-/pingTest/addTest/";
	        		 // Each form value is escaped by cleanString before it goes into the URL,
	        		 // since doQueryString joins values as given.
	        		 String name 	= Utils.cleanString(fName.getText());
					 String email 	= Utils.cleanString(fEmail.getText());
	        		 String country = Utils.cleanString(fCountry.getText());
	        		 String region 	= Utils.cleanString(fRegion.getText());
	        		 String city 	= Utils.cleanString(fCity.getText());
	        		 String zip 	= Utils.cleanString(fZIP.getText());
	        		 String company = Utils.cleanString(fCompany.getText());
	        		 Date d 		= new Date();
	        		 // Date.toString contains spaces, which cleanString turns into %20.
	        		 String dt 		= Utils.cleanString(d.toString());
	        		 String mail    = String.valueOf(fEmailMe.isSelected());
	        		 
	        		 String ip = "";
	        		 // If the local host cannot be resolved, ip is sent as an empty value.
	        		 try {
						ip = Utils.cleanString( InetAddress.getLocalHost().getHostAddress() );
					} catch (UnknownHostException ex) {
						ex.printStackTrace();
					}
	        		 
	        		 // paramNames and params must keep the same length and order, since
	        		 // doQueryString pairs them by index.
	        		 String[] paramNames = new String[]{ "mail", "name", "country", 
        																"region", "city", "zip", "company", "email", 
        																"ip", "externalIP", "localTime" };
	        		 
	        		 String[] params = new String[]{ mail, name, country, 
        																region, city, zip, company, email, 
        																ip, externalIP, dt };
	        		 
	        		 // Form fields first, then one numbered group per data centre from doResults,
	        		 // e.g. ?mail=true&name=Ann...&localTime=...&city0=...&result0=...
	        		 String fullURL = baseURL+ Utils.doQueryString(paramNames, params) + Utils.doResults();

	        		 System.out.println(fullURL);

	        		 // This submits the results. A failed upload shows the failure message.
	        		 if ( Utils.getSiteResponse(fullURL).equals("error") ) throw new Exception("Upload failed");
	        		 // Reached only after a successful upload: hide the throbber and offer Test
	        		 // again.
	        		 imageLabel.setVisible(false);
	        		 retest.setVisible(true);
	    		 } catch (Exception e){
					 statusLabel.setText("<html><br>Your tests could not be completed. Please try again.<br>If subsequent tests fail, please contact your Acme representative.</html>");
	    		 }
  			}
		});

        t.start();
	}
}
