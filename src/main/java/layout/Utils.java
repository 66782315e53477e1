/*
 * Static helpers for GlobePing that make HTTP requests, run the ping command, build URL query
 * strings and add rows or notice panels to GlobePing's shared Swing panels. Every HTTP request
 * goes through getSiteResponse, which reads only the first line and signals any failure with the
 * string "error" that callers test for. The helpers read and write GlobePing's static lists and
 * fields directly, so getDCData must fill the data-centre lists before doCommand and doResults
 * index into them, and GlobePing.form or container must exist before the layout helpers run.
 */
package layout;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {

	/**
	 * Appends five numbered parameters per data centre, e.g. index 0 gives
	 * &city0=...&country0=...&ip0=...&packet0=...&result0=...; on an exception it returns the text
	 * built so far.
	 */
	public static String doResults(){   
		String result  = "";
		try {
			for ( int i=0; i<GlobePing.ips.size(); i++ ) {
				 result += "&city"+i+"=" + cleanString( GlobePing.cities.get(i) );
				 result += "&country"+i+"=" + cleanString( GlobePing.countries.get(i) );
				 result += "&ip"+i+"=" + cleanString( GlobePing.ips.get(i) );
				 result += "&packet"+i+"=" + cleanString( GlobePing.packetData.get(i) );
				 result += "&result"+i+"=" + cleanString( GlobePing.responseTimes.get(i) );
			}
			
			return result;
		}
		
		catch (Exception e){
			System.out.println(e); 
		}
		
		return result;
	}


	/**
	 * Example: a reply of 2.4,2.5, contains "2.5," and gives 1; the trailing comma in the search
	 * keeps 2.5 from matching 2.50.
	 */
	public static int isVersionValid(){
		String versions = getSiteResponse( GlobePing.resourceURL + "getVersion" );
		if( versions.equals("error") ) return 3;
		if ( versions.contains(GlobePing.version+",") ) return 1;
		return 2;
	}

	public static String getSiteResponse(String link){
		try{
			URL url = new URL(link);
			BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
		    // Only the first line of the body is returned, or "" for an empty body.
		    String line = in.readLine();
		    in.close();
		    return line == null ? "" : line;
		}
		catch(Exception e){
			System.out.println(e);
			return "error";
		}
	}
	
	public static String getExternalIP(){
		// Each checker URL can be replaced through a system property.
		String[] ipChecker = new String[]{
								System.getProperty("ipChecker0", "http://checkip.amazonaws.com/"),
								System.getProperty("ipChecker1", "http://myexternalip.com/raw")
		};
		
		String ip = getSiteResponse( ipChecker[0] );
		// Fall back to the second checker on an empty answer or a failure
		if ( ip.equals("") || ip.equals("error") ) ip = getSiteResponse(ipChecker[1]);
		return ip;
	}
	
	/**
	 * Escapes in a fixed order, % first so the % signs added by later steps are not escaped again.
	 * Example: " New York/NY & Co " becomes New%20YorkNY%20%26%20Co, with the slash dropped. A
	 * null value throws at trim.
	 */
	public static String cleanString(String value){
		value = value.trim();
		value = value.replaceAll("%","%25");
		value = value.replaceAll(" ","%20");
		value = value.replaceAll("/","");
		value = value.replace("&","%26");
		value = value.replace("#","%23");
		// replace is literal; with replaceAll, + would be read as a regex quantifier.
		value = value.replace("+","%2B");
		return value;
	}
	
	/**
	 * Runs ping with the stored count against the data centre at index and blocks until it exits,
	 * adding trimmed summary lines that contain the two markers to GlobePing's result lists.
	 */
	public static void doCommand(int index) throws Exception{
	    List<String> command = new ArrayList<String>();
	    command.add("ping");
	    command.add("-f");
	    command.add("-n");
	    command.add(Integer.toString(GlobePing.numPings));
	    command.add(GlobePing.ips.get(index));

	    String line = null;

	    ProcessBuilder pb=new ProcessBuilder(command);
	    // Merges stderr into the stream read below, so error text is read too and the process
	    // cannot stall on an unread error pipe.
	    pb.redirectErrorStream(true);
	    Process process = pb.start(); 
	    BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()));
	    String avIdentifier = "Average = ";
	    String packetIdentifier = "Packets: ";
	    
	    // Records whether any average line was seen, so a placeholder can be added after the
	    // process exits.
	    boolean avFound = false;
	    while ((line = stdInput.readLine()) != null){
		      System.out.println(line);
		      if ( line.contains(avIdentifier) ){ GlobePing.responseTimes.add( line.trim() ); avFound = true; }
		      if ( line.contains(packetIdentifier) ){ GlobePing.packetData.add( line.trim() ); }
		}
	    stdInput.close();
	    process.getOutputStream().close();
	    process.waitFor();
	    
	    // Can be unreachable - may not contain "Average"
	    if( !avFound ) GlobePing.responseTimes.add( "Destination host unreachable" );
	    
	}
	
	/**
	 * Adds a notice whose link opens the download page in the default browser; a failure to open
	 * it is ignored.
	 */
	public static void doInvalidVersion(){
		JPanel invalidVersion = new JPanel();
		JLabel link = new JLabel();
		link.setText( "<html>This is an obsolete version of the "+GlobePing.appTitle+" app. <a href=\""+GlobePing.appDownloadURL+"\">Click here to download the latest version.</a></html>" );
		link.setCursor(new Cursor(Cursor.HAND_CURSOR));
		link.addMouseListener(new MouseAdapter()
		{
		    public void mouseClicked(MouseEvent e)
		    {
		    	try {Desktop.getDesktop().browse(new URI(GlobePing.appDownloadURL));} catch (Exception ex){ }
		    }
		});
		invalidVersion.add(link);
		GlobePing.container.add(invalidVersion);
	}
	
	public static void doNoConnectivity(){
		JPanel noConnectivity = new JPanel();
		JLabel link = new JLabel();
		link.setText( "<html><br>Could not contact Acme's servers. Please ensure you have web connectivity and try again.<br><br>If the issue persists, please contact your Acme representative.</a></html>" );
		noConnectivity.add(link);
		GlobePing.container.add(noConnectivity);
	}
	
	/**
	 * Returns the parsed first line of the geolocation reply, or null when the request or the JSON
	 * parse fails.
	 */
	public static JSONObject getGeoLocation(String ip){
		try{
			System.out.println(ip);
			String geo = getSiteResponse(System.getProperty("geoURL", "http://freegeoip.net/json/"));
			System.out.println(geo);
			return new JSONObject(geo);
		}
		catch(Exception e){
			return null;
		}
	}
	
	/**
	 * Adds three cells to the form grid: right-aligned label, check box, empty filler.
	 */
	public static void doCheckbox(String label, JCheckBox box, boolean selected){
		JLabel boxLabel = new JLabel(label, JLabel.TRAILING);
        GlobePing.form.add(boxLabel);
        box.setSelected(selected);
        GlobePing.form.add(box);
        GlobePing.form.add(new JLabel(""));
	}
	
	/**
	 * Marks required labels with *; optional rows get a spacer label as third cell, while required
	 * rows leave that cell to the caller so each row stays 3 wide.
	 */
	public static void doField(String label, JTextField field, boolean required){
		String flag = required ? " *" : "  ";
		JLabel fieldLabel = new JLabel(label+flag, JLabel.TRAILING);
        GlobePing.form.add(fieldLabel);
        GlobePing.form.add(field);
        if ( !required ) GlobePing.form.add(new JLabel("                                        "));
	}
	
	/**
	 * Pairs names and values by index: names {mail, name} with values {true, Ann} give
	 * ?mail=true&name=Ann. A names array shorter than params is printed and yields an empty
	 * string.
	 */
	public static String doQueryString(String[] paramNames, String[] params){
		
		try{
			String query  = "";
			for ( int i=0; i<params.length; i++ ){
				if ( i == 0 ) query += "?";
	        	else 		 query += "&";
				// params arrive encoded: doPings runs cleanString on the form fields beforehand.
				query += paramNames[i] + "=" + params[i];
			}
			return query;
		}
		
		catch(Exception e){
			System.out.println(e);
		}
		
		return "";
	}
	
	/**
	 * Accepts 1 to 100. Example: 0 or 200 leave numPings unchanged and the field as typed, while
	 * abc throws, is printed, and the field is reset to the current count.
	 */
	public static void validatePings() {
		try{
			// Validate number of pings
			int ni = Integer.parseInt(GlobePing.fNumPings.getText());
			if ( (ni>0) && (ni<=100) ) GlobePing.numPings = ni;
		}
		
		catch(Exception e){
			System.out.println( e );
			GlobePing.fNumPings.setText( Integer.toString(GlobePing.numPings) );
		}
	}
	
	/**
	 * Expects a JSON array of objects with City, Country, IP, Xpos and Ypos; an exception on one
	 * entry is swallowed and the loop goes on, and a reply that is not a JSON array, "error"
	 * included, leaves all lists untouched.
	 */
	public static void getDCData() {
		try {
			String dcs = getSiteResponse(GlobePing.resourceURL+"getDataCenters");
			JSONArray array = new JSONArray( dcs );

			for(int i = 0; i < array.length(); i++) {
			    try{
			    	JSONObject obj = (JSONObject) array.get(i);
			    	GlobePing.cities.add(obj.getString("City"));
			    	GlobePing.countries.add(obj.getString("Country"));
			    	GlobePing.ips.add(obj.getString("IP"));
			    	GlobePing.xpos.add(obj.getInt("Xpos"));
			    	GlobePing.ypos.add(obj.getInt("Ypos"));
			    }
			    catch (Exception e){ }
			}
		}
		
		catch (Exception e) {}
	}
}
