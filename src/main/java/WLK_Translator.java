/*
 * Converts a binary .wlk weather archive into tab-separated text files through a small AWT window.
 * The user picks a file, or passes it as the first program argument, and then "translate" runs
 * extract. extract reads a 212-byte header holding a record count and a 32-entry day index, then
 * reads each day's 88-byte records in sequence into one shared buffer. Detail records are
 * formatted into sWholeText and daily summary records into sSummariesText, optionally converted to
 * metric units and written with decimal commas. Both texts are then written under the input path
 * with added suffixes, and the checkbox flags are read while formatting, so they must be set
 * before translating.
 */
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class WLK_Translator extends Frame
{
  String outLine;
/**
 * sLine is scratch space for the record currently being formatted. sWholeText gathers detail lines
 * and sSummariesText gathers one line per day.
 */
public String sLine="", sWholeText="", sSummariesText="";
	boolean fComponentsAdjusted = false;
	Button btnOpen;
	Button btnWork;
	Label myText;
	Label label2;
	Checkbox chkSummaries;
	Checkbox chkRecalculate;
	CheckboxGroup chkDecimalPoint;
	Checkbox chkComma;
	Checkbox chkPoint;
	
	
public static WLK_Translator mf = new WLK_Translator();

	String theDir = "";
  String theFile= "";
	/**
	 * Bytes 0-15 hold an id, 16-19 the total record count, and 20-211 the day index: 32 entries of
	 * 6 bytes each (20 + 32*6 = 212).
	 */
	byte[] header = new byte[212];              // file header
	/**
	 * One 88-byte record buffer, overwritten by every read and then decoded by the
	 * readType_N_Record methods.
	 */
	byte[] records = new byte[88];
	/**
	 * Filled by readDayIndex, indexed by day 0..31.
	 */
	int[] recordsPerDay = new int[32];
	int[] startOfRecord = new int[32];
	
	/**
	 * The day index starts right after the 16-byte id and the 4-byte record count.
	 */
	int headerOffset = 20;
	int dayRecordOffset = 212;
	
	int totalRecords = 0;
	int recordsInDay = 0;
	int startPos = 1;

  private static String nl = System.getProperty("line.separator");
  BufferedOutputStream out;
  
  FileInputStream zin = null;
  
	/**
	 * These defaults match the initial checkbox states set in the constructor.
	 */
	boolean onlySummary = true;
	boolean bRecalculate = true;
	boolean bDecimalComma = true;
	
	private void addCheckbox( Panel p, String name, String lb,
							  CheckboxGroup g, boolean v )
	{
		Checkbox c = new Checkbox( name, g, v );
		c.setLabel(lb);
		c.addItemListener( new ItemListener(){
			   public void itemStateChanged( ItemEvent evt )
			   {
				  //throw this event only, if a chkBox is marked,
				     // or to put it in other words,
				     // if it is NOT unmarked
				   if ( evt.getStateChange() == ItemEvent.DESELECTED ) return;
				   // Only SELECTED events get here, so picking one radio box sets the flag once,
				   // and the matching DESELECTED event of the other box is ignored.
				   if (  name.equals("chkComma")){
				   	bDecimalComma=true;
				   }
				   if (  name.equals("chkPoint")){
				   	bDecimalComma=false;
				   }
				   System.out.println("Komma? "+bDecimalComma);
			   }
			} /* of inner class */
		);
		p.add(c);
	}//addCheckBox()
	     
	public WLK_Translator(){
		   super();
		   setLayout( null );
		   setVisible( false );
		   // Before the peer exists the insets are usually zero; addNotify later resizes and
		   // shifts everything by the real borders.
		   setSize( getInsets().left + getInsets().right + 305,
		     getInsets().top + getInsets().bottom + 420);
		   setBackground(new Color(-1973791));
		   setTitle( "Interpreter for Davis wlk-Files" );


		   //btnOpen
		   btnOpen = new Button();
		   btnOpen.setActionCommand( "button" );
		   btnOpen.setLabel("open file");
		   btnOpen.setBounds(getInsets().left + 38,
			     getInsets().top + 32, 228, 28);
		  btnOpen.setBackground(Color.lightGray);
		  add( btnOpen );

		  label2 = new Label( "" );
		  label2.setBounds( getInsets().left + 38, getInsets().top + 72, 228, 28 );
		  add( label2 );

		  //end btnOpen

		   //btnWork
		   btnWork = new Button();
		   btnWork.setActionCommand( "button" );
		   btnWork.setLabel("translate");
		   btnWork.setBounds(getInsets().left + 38,
			     getInsets().top + 152, 228, 28);
		  btnWork.setBackground(Color.lightGray);
		  add( btnWork );
		  //end btnWork

		  // chkSummaries
		  chkSummaries = new Checkbox();
		  chkSummaries.setLabel("only summaries");
		  chkSummaries.setState( true );
		  // Keeps onlySummary equal to the box state, so unchecking it makes readWeatherDataRecord
		  // decode type 1 detail records as well.
		  chkSummaries.addItemListener( new ItemListener() {
			  public void itemStateChanged( ItemEvent evt )
			  {
			   if ( chkSummaries.getState() ) {
				onlySummary = true;
			   }
			   else
			   {
				onlySummary = false;
			   }
				}
			} );

		chkSummaries.setBounds(getInsets().left + 38, getInsets().top + 192, 228, 28);
		add( chkSummaries );
		//end chkSummaries


		  // chkRecalculate
		  chkRecalculate = new Checkbox();
		  chkRecalculate.setLabel("recalculate raw data to °C "
				 +"/ mm / km/h / mmHg");
		  chkRecalculate.setState( true );
		  chkRecalculate.addItemListener( new ItemListener() {
			  public void itemStateChanged( ItemEvent evt )
			  {
				   if ( chkRecalculate.getState() ) {
					bRecalculate = true;
				   }
				   else
				   {
					bRecalculate = false;
				   }
					}
				} );

		chkRecalculate.setBounds(getInsets().left + 38,
					 getInsets().top + 232, 228, 28);
		add( chkRecalculate );
		//end chkRecalculate

		// Panel für Radiobutton-Komma /  -Punkt
		   Panel pc = new Panel();
		   pc.setBounds(getInsets().left + 38,
			    getInsets().top + 272, 228, 68 );
		  pc.setLayout( new GridLayout( 2, 1 ));
		  chkDecimalPoint = new CheckboxGroup();

		  // Both boxes share one CheckboxGroup, so they act as radio buttons; comma starts
		  // selected, matching bDecimalComma = true.
		  addCheckbox( pc, "chkComma", "decimal: comma"
		   , chkDecimalPoint, true );
		  addCheckbox( pc, "chkPoint", "decimal: point"
		   , chkDecimalPoint, false );

		  add( pc );

		//label1
		   myText = new Label( "");
		  myText.setBounds(getInsets().left + 44,
				getInsets().top + 342, 228, 28);
		  add( myText );
		  //end label1

		  
		  MyWindow aSymWindow = new MyWindow(this);
		addWindowListener(aSymWindow);
	   
		MyMouse aSymMouse = new MyMouse(this);
		btnOpen.addMouseListener(aSymMouse);
		btnWork.addMouseListener(aSymMouse);
	}//_____________ WLK_Translator()

    public WLK_Translator(String sTitle)
    {
        this();
        setTitle(sTitle);
    }

    public void setVisible(boolean b)
    {
        // The frame is placed at 50,50 every time it is shown.
        if(b)
            setLocation(50, 50);
        super.setVisible(b);
    }

    public static void main(String args[])
    {
    	try
        {
            WLK_Translator myFrame = new WLK_Translator();
            myFrame.setVisible(true);
            try
            {
	        	// With no argument, args[0] throws and the empty catch swallows it, leaving the
	        	// window open for normal use. With an argument, theDir stays empty, so the path is
	        	// used as given.
	        	if(args[0].length() > 0)
		        {
	        		// The Open button is disabled so the command-line file stays the one that gets
	        		// translated.
	        		myFrame.btnOpen.setEnabled(false);
	        		myFrame.theFile = args[0];
		            myFrame.openingdetails(args[0]);
	        	}
            }
            catch(Exception e)
        	{
        		;
        	}
            
            
        }
        catch(Throwable t)
        {
            System.err.println(t);
            t.printStackTrace();
            //Ensure the application exits with an error condition.
            System.exit(1);
        }
    }//_______________ main()

    public void addNotify()
    {
        // The size is captured before super.addNotify, which creates the peer; only after that
        // does getInsets report the real frame borders.
        Dimension d = getSize();
        super.addNotify();
        // addNotify can run again, for example after dispose and show, and this flag stops the
        // components from being shifted twice.
        if(fComponentsAdjusted)
            return;
        // Adjust components according to the insets
        setSize(getInsets().left + getInsets().right + d.width, getInsets().top + getInsets().bottom + d.height);
        Component components[] = getComponents();
        for(int i = 0; i < components.length; i++)
        {
            Point p = components[i].getLocation();
            p.translate(getInsets().left, getInsets().top);
            components[i].setLocation(p);
        }

        fComponentsAdjusted = true;
    }

  static class MyWindow extends WindowAdapter
   {
   	final WLK_Translator adaptee;

   	MyWindow( WLK_Translator adaptee )
   	{
   		this.adaptee = adaptee;
   	}

   	public void windowClosing( WindowEvent event )
   	{
   		Object object = event.getSource();
   		// Only closing events from this frame end the program.
   		if ( object == adaptee )
   			adaptee.WLK_Translator_WindowClosing( event );
   	}
   }

   void WLK_Translator_WindowClosing( WindowEvent event )
   {
   	    setVisible(false);	// hide the Frame
	    dispose();		// free the system resources
	    // Exits the whole process; there is no prompt.
	    System.exit(0);	// close the application
   }
   
   static class MyMouse extends MouseAdapter
   {
   	final WLK_Translator adaptee;

   	MyMouse( WLK_Translator adaptee )
   	{
   		this.adaptee = adaptee;
   	}

   	public void mouseClicked( MouseEvent event )
   	{
   		Object object = event.getSource();
   		// Both buttons share one listener, and the source picks the handler.
   		if ( object == adaptee.btnOpen )
   			adaptee.btnOpen_MouseClick( event );
   		if ( object == adaptee.btnWork )
   			adaptee.btnWork_MouseClick( event );
   	}
   }
   
   void btnOpen_MouseClick( MouseEvent event )
   {
     FileDialog d= new FileDialog(this,"öffnen", FileDialog.LOAD);
     
    // FileDialog is modal, so this call blocks until the user picks a file or cancels.
    d.setVisible(true);
    // dialog cancelled: the file opened before stays
    if (d.getFile() == null)
      return;
    //extrahiere theDir
    theDir= d.getDirectory();
    //extrahiere theFile
    theFile= d.getFile();
   
    // Only the bare name is checked; theDir is kept separately and prepended later in
    // btnWork_MouseClick.
    openingdetails(theFile);
   
   }
   public void openingdetails(String theFile){
     int iLen = theFile.length();
     // Names shorter than four characters are refused too. The check is case-sensitive, so
     // ".WLK" is rejected.
     if (iLen >= 4 && theFile.substring(iLen-4,iLen).equals(".wlk"))
     {
       // Translation is enabled only for names ending in ".wlk"; any other name disables it until
       // a valid file is chosen.
       btnWork.setEnabled(true);
       label2.setText("opened: "+theFile);
       myText.setText("");
     }//endIf
     else
     {
       myText.setText("not a wlk file!");
       btnWork.setEnabled(false);
     }
  }//_______________openingdetails()

    void btnWork_MouseClick(MouseEvent event)
    {
        // Both buttons stay disabled while extract runs on the event thread, so the window does
        // not repaint until it finishes.
        btnWork.setEnabled(false);
        btnOpen.setEnabled(false);
        // "done" is set first, so that a failure to read the file or to write a text replaces it.
     myText.setText("done");
     extract( theDir+theFile);
 
    btnWork.setEnabled(true);
    btnOpen.setEnabled(true);
   }//____________btnWork_MouseClick()
    
    /**
     Extract weather data entries.
     
     @param theFileName the name of the wlk-file
     */
    public String extract(String theFileName)
    {
    	// Both texts are cleared so that a second translation does not append to the first file's
    	// output.
    	sWholeText = "";
	sSummariesText = "";

		try
		{	
	    		zin = new FileInputStream(theFileName);
	
	    		/*get header block*/
		    	readHeaderBlock(theFileName);

		      zin.close();
		      // Below 10000 records the whole detail text goes into one file here; otherwise
		      // readDayIndex has already written one file per day.
		      if  (totalRecords < 10000)
				{
			
					writingValue_1(theDir+theFile);
				}
				// The summaries file "<input>_summaries.txt" is written for every file whose
				// header was read.
				writingValue_2(theDir+theFile);
     }
     catch(IOException ex)
     {//_____________
     	// An open failure skips both writers, so no output file is produced.
     	myText.setText("cannot read!");
     }
     return "not found";
    }//___________extract()

    /**
     read through header block
     */
    private int readHeaderBlock(String theFileName)
    {
	    int iBytesRead = -1;
    	try
		{	
	    	// Puts as first 212 Bytes in Header
	    	iBytesRead = zin.read(header, 0, header.length);

	    	char [] idCode = new char[16];
	        for (int i=0;i<16; i++)
			{
				idCode[i] = (char) header[i];
			}
		    // Example: header bytes 16-19 = 10 27 00 00 (hex) give byteToInt = 0x2710 = 10000,
		    // which selects the one-file-per-day mode.
		    totalRecords = byteToInt(rebuffering(header,16,4));

	    	System.out.println(" totalRecords "+totalRecords);

		    //read out recordsPerDay and startPositionOfRecords
		    for (int i=0; i<32; i++ )
			{
				// The days are handled in index order, and each call consumes that day's records
				// from zin, so this order must match the order of the records in the file.
				readDayIndex( header, i, theFileName);
			}
		}
	    catch (Exception e)
		{
			// A read error ends the day loop early; whatever text was collected before it is still
			// written by extract.
			System.out.println("Exception readHeaderBlock "+e);
		}
	    return iBytesRead;
    }

	/**
     set recordsPerDay[] and startOfRecord[] and read out all details
     @param iDay day index 0 to 31 if you count the days of every month
     */
    private void readDayIndex( byte [] header, int iDay, String theFileName )
    {
	    // For day 3 the entry starts at 20 + 3*6 = 38: the record count is read from bytes 38-39
	    // and the start position from bytes 40-43.
	    recordsPerDay[ iDay ] = byteToShort(rebuffering(header, headerOffset+iDay*6,2));
	    startOfRecord[ iDay ] = byteToInt(  rebuffering(header, headerOffset+2+iDay*6,4));
			if (totalRecords < 10000)
			{
	    		sWholeText += nl+" iDay: "+iDay +" recordsInDay: "+recordsPerDay[ iDay ]+" startPos: "+startOfRecord[ iDay ]+" ";
	    	}
	    	else
	    	{
	    		// every day gets its own file, so the text starts anew
	    		sWholeText =" iDay: "+iDay +" recordsInDay: "+recordsPerDay[ iDay ]+" startPos: "+startOfRecord[ iDay ]+" ";
	    	}
	    	System.out.println(" recordsInDay: "+recordsPerDay[ iDay ]);

	    // Each summary line begins with the day index, and the type 2 and type 3 fields are then
	    // appended to it, separated by tabs.
	    sSummariesText += nl+iDay;
		// we move one record into the field at once
	    try
		{ for ( int i=0; i< recordsPerDay[ iDay ]; i++ )
			{
				readWeatherDataRecord( zin, iDay );
			}
		}
	    catch (Exception e)
		{
			System.out.println("Exception readDayIndex "+e);
		}

		//shall we write out every day?
		if  (totalRecords >= 10000)
		{
	    	
	    	// Example: day 5 of "x.wlk" goes to "x.wlk05.txt", since writingValue_1 appends
	    	// ".txt". This file is written only when "only summaries" is off.
	    	writingValue_1(theDir+theFile+ (iDay<10?"0"+iDay:iDay+""));
	    }
    }

	/**
	 move one record into the field at once
	 but proceed it only if it is one of those record types
	 */
	private int readWeatherDataRecord(FileInputStream zin, int iDay)
	{
		int iBytesRead=-1;
		try
		{
			// Always consumes 88 bytes. Records of any type other than 1, 2 or 3 are skipped, but
			// they still advance the stream.
			iBytesRead= zin.read(records) ;//88 = record-length
		}
		catch (Exception e)
		{
			System.out.println("Exception readWeatherDataRecord "+e);
		}

		// The first byte is the record type. Type 1 detail records are decoded only when detail
		// output is wanted.
		if  (records[0]==1 && !onlySummary )
		{
			readType_1_Record();
		}//endIf

	if  (records[0]==2)
		{
			readType_2_Record( iDay);
		}//endIf

	if  (records[0]==3)
		{
			readType_3_Record( iDay);
		}//endIf
		return iBytesRead;

	}//endMethod__________readWeatherDataRecord()

	/**
	 interpret and read out 1st type record - the tuple of daily detail data
	 */
	private void readType_1_Record()
	{
		// Adding 256 turns Java's signed byte into its unsigned value 0..255, for example -1
		// becomes 255.
		short archiveInterval = (short) (records[1]<0?records[1]+256:records[1]);
		short packedTime = byteToShort(rebuffering(records,4,2));
		short outsideTemp     	= byteToShort(rebuffering(records,6,2));
		short hiOutsideTemp   	= byteToShort(rebuffering(records,8,2));
		short lowOutsideTemp  	= byteToShort(rebuffering(records,10,2));
		short barometer     	= byteToShort(rebuffering(records,14,2));
		short outsideHum      	= byteToShort(rebuffering(records,16,2));
		int rainClicks        	= records[20];
		rainClicks = (rainClicks<0)?rainClicks+256:rainClicks;
		int rainCollectorType   = records[21];
		// the low 4 bits of this byte extend rainClicks,
		// the high 4 bits hold the collector type
		int overspill = rainCollectorType % 16;
		
		if  (overspill != 0)
		{
			rainClicks+=overspill*256;
		}//endIf
		// Example: byte 21 = 0x12 = 18 gives overspill 2, so 512 is added to the clicks, and
		// collector type 18/16 = 1.
		rainCollectorType /= 16;

	short hiRainRate     	= byteToShort(rebuffering(records,22,2));
	short windSpeed      	= byteToShort(rebuffering(records,24,2));
	short hiWindSpeed      	= byteToShort(rebuffering(records,26,2));
	short windDirection  	= (short) (records[28]<0?records[28]+256:records[28]);
	short hiWindDirection  	= (short) (records[29]<0?records[29]+256:records[29]);
	short solarRad	    	= byteToShort(rebuffering(records,32,2));
	short hisolarRad    	= byteToShort(rebuffering(records,34,2));

	sLine="";
	if (!bRecalculate)
		{
			sLine+=
			nl+archiveInterval
			+"\t"+packedTime //= 60 and %60 for hours / min
			+"\t"+outsideTemp //  / 10 for °F, (°F-32)*5/9 = °C
			+"\t"+hiOutsideTemp
			+"\t"+lowOutsideTemp
			;
			sLine+=	"\t"+barometer// / 1000 for inch
						+"\t"+outsideHum // / 10 for %
						+"\t"+rainCollectorType
						+"\t"+rainClicks
						+"\t"+hiRainRate
						;
			sLine+=
						"\t"+windSpeed     // / 10 for mph,
						  			//   = mph*1.6093 for km/h, = mph*0,44704 for m/s
						+"\t"+hiWindSpeed
						+"\t"+windDirection
						+"\t"+hiWindDirection
						+"\t"+solarRad
						+"\t"+hisolarRad
						;
		}
		else//bRecalculate == true
		{
			sLine+=//metric
			nl+archiveInterval
			+"\t"+(packedTime/60)+":"+(packedTime%60) //= 60 and %60 for hours / min
			+"\t"+((outsideTemp/10.0f-32)*5/9) //°C
			+"\t"+((hiOutsideTemp/10.0f-32)*5/9)
			+"\t"+((lowOutsideTemp/10.0f-32)*5/9)
			;
			sLine+=
						"\t"+(((float) barometer)/100*2.54)// mmHg
						+"\t"+(outsideHum/10.0f) // %
						+"\t"+rainCollectorType
						;
			// decode the rainCollectorTypes
	   switch (rainCollectorType)
		{
		// Each collector type scales clicks to mm. Type 1 is 0.01 inch per click, so 100 clicks
		// give 25.4. Any type outside 0-4 leaves no rain column, which shifts the later columns.
		case 0:
			sLine+="\t"+( rainClicks * 2.54 ) ;
			break;
		case 1:
			sLine+="\t"+( rainClicks * 0.254 ) ;
			break;
		case 2:
			sLine+="\t"+( (float) rainClicks / 5 ) ;
			break;
		case 3:
			sLine+="\t"+( (float) rainClicks );
			break;
		case 4:
			sLine+="\t"+( (float) rainClicks / 10 );
			break;
		}//endSwitch	
			sLine+=
						"\t"+hiRainRate   //"inch / hr" ;
			;
			sLine+=
						"\t"+(((float) windSpeed/10)*1.6093)
						+"\t"+((((float) hiWindSpeed/10))*1.6093)
						+"\t"+decodeWindDirCode(windDirection)+"\t"+decodeWindDirCode(hiWindDirection)
						;
			sLine+=
						"\t"+ solarRad +"\t"+ hisolarRad
						;
		}//endElse
		if (bDecimalComma)
		{
			// Replaces every '.' in the line, which is harmless here because the line holds only
			// numbers, tabs and compass names.
			sLine = replaceDecimalPt(sLine);
		}

// Detail lines are built only from type 1 records and always start with a line separator, so each
// record gets its own row.
sWholeText += sLine;
		}

	private String decodeWindDirCode(int windDirCode)
	{
		// Codes 0-15 step clockwise around the 16 compass points, starting at N; any other code,
		// such as an unsigned 255, gives "-".
		switch (windDirCode)
		{
		case 0:
			return "N";
		case 1:
			return "NNE";
		case 2:
			return "NE";
		case 3:
			return "ENE";
		case 4:
			return "E";
		case 5:
			return "ESE";
		case 6:
			return "SE";
		case 7:
			return "SSE";
		case 8:
			return "S";
		case 9:
			return "SSW";
		case 10:
			return "SW";
		case 11:
			return "WSW";
		case 12:
			return "W";
		case 13:
			return "WNW";
		case 14:
			return "NW";
		case 15:
			return "NNW";
		}//endSwitch
		return "-";
	}//endMethod

	/**
	 interpret and read out 2nd type record - the daily summary data
	 */
private void readType_2_Record( int iDay )
	{
	   // All multi-byte values are little-endian 16-bit numbers taken from the shared records
	   // buffer.
	   short dataSpan   = byteToShort(rebuffering(records,2,2));
	   short hiOutTemp  = byteToShort(rebuffering(records,4,2));
	   short lowOutTemp = byteToShort(rebuffering(records,6,2));
	  short avgOutTemp = byteToShort(rebuffering(records,12,2));
	  short hiOutHum = byteToShort(rebuffering(records,28,2));
	  short lowOutHum = byteToShort(rebuffering(records,30,2));
	  short avgOutHum = byteToShort(rebuffering(records,36,2));
	  short hiBar = byteToShort(rebuffering(records,38,2));
	  short lowBar = byteToShort(rebuffering(records,40,2));
	  short avgBar = byteToShort(rebuffering(records,42,2));
	  short hiSpeed = byteToShort(rebuffering(records,44,2));
	  short avgSpeed = byteToShort(rebuffering(records,46,2));

	  short hi10MinSpeed = byteToShort(rebuffering(records,50,2));
	  short dirHiSpeed =(short) ((records[52]<0?records[52]+256:records[52]));
	   short dailyRainTotal = byteToShort(rebuffering(records,54,2));

	  // These values remain only if the loop below never assigns them; every listed k does assign
	  // them.
	  short timeHiTemp = 0x0FFF, timeLoTemp = 0x0FFF,
	   timeHiHum = 0x0FFF, timeLoHum = 0x0FFF,
	   timeHiBar = 0x0FFF, timeLoBar = 0x0FFF,
	   timeHiSpeed = 0x0FFF;
	  int fieldIndex=0;

	  // the time values are 12-bit fields, two of them packed into 3 bytes
	  for (int k=0; k<18;k++ )
		{
			short s1;short s2;short value=0;

	   // Two 12-bit values share three bytes: the first is the byte at fieldIndex plus the low
	   // nibble of fieldIndex+2, and the second is the byte at fieldIndex+1 plus the high nibble
	   // of fieldIndex+2.
	   fieldIndex = 61+(k/2)*3;
	   s1= records[fieldIndex];

	   s2= (short) (records[fieldIndex+2]&0x0f);
				if (k%2== 0)
				{
			s1= (s1<0?(short)(s1+256)   :s1);
			s2= (s2<0?(short)(s2+16):s2);
					// Example: bytes 2C 58 31 (hex) give k even = 44 + 1*256 = 300, which prints
					// as 5:0, and k odd = 88 + 3*256 = 856, which prints as 14:16.
					value = (short) (s1 + s2*256);

				}
					if (k%2== 1)
					{
						s1= records[fieldIndex+1];
						s2= (short) ((records[fieldIndex+2]&0xf0) >>4);
						s1= (s1<0?(short)(s1+256)   :s1);
						s2= (s2<0?(short)(s2+16):s2);
							value = (short) (s1 + s2*256);
					}//endIf
			// Only the slots listed here are kept; the others are decoded and discarded.
			switch (k)
			{
			case  0:timeHiTemp= value;
			break;
			case  1:timeLoTemp= value;
			break;
			case  8:timeHiHum= value;
			break;
			case  9:timeLoHum= value;
			break;
			case 12:timeHiBar= value;
			break;
			case 13:timeLoBar= value;
			break;
				case 14:timeHiSpeed= value;
				break;
				default:break;
			}//endSwitch
		}//endFor
	sLine = "";
	if (!bRecalculate)
	{
			sLine+=
			  "\t"+dataSpan
			   +"\t"+hiOutTemp
		   +"\t"+lowOutTemp
			+"\t"+avgOutTemp
			;
			sLine+=
			  "\t"+hiOutHum
			+"\t"+lowOutHum
			+"\t"+avgOutHum
			+"\t"+hiBar
			+"\t"+lowBar
			+"\t"+avgBar
			;
			sLine+=
			  "\t"+hiSpeed
			+"\t"+avgSpeed
			+"\t"+dirHiSpeed
			+"\t"+hi10MinSpeed
			;
		sLine+= // min
				"\t"+dailyRainTotal
				+"\t"+timeHiTemp
			;
		sLine+=
		  "\t"+timeLoTemp
		+"\t"+timeHiHum
		+"\t"+timeLoHum
		+"\t"+timeHiBar
		+"\t"+timeLoBar
		+"\t"+timeHiSpeed+"\t" ;
		}
		else//bRecalculate == true
		{
			sLine+=//metric
			  "\t"+dataSpan
			   +"\t"+((hiOutTemp/10.0f-32)*5/9)
		   +"\t"+((lowOutTemp/10.0f-32)*5/9)
			+"\t"+((avgOutTemp/10.0f-32)*5/9)
			;
			sLine+=
			  "\t"+(hiOutHum/10.0f)
			+"\t"+(lowOutHum/10.0f)
			+"\t"+(avgOutHum/10.0f)
			;
			sLine+=
				"\t"+(((float)hiBar)/100*2.54)
				+"\t"+(((float)lowBar)/100*2.54)
			+"\t"+(((float)avgBar)/100*2.54)
			;
			sLine+=
			  "\t"+((((float)hiSpeed)/10)*1.6093)
			+"\t"+((((float)avgSpeed)/10)*1.6093)
			+"\t"+dirHiSpeed
			;
				sLine+=
				"\t"+((((float)hi10MinSpeed)/10)*1.6093);
			sLine+= // min
				   "\t"+ (((float)dailyRainTotal/100)*2.54)
				   +"\t'"+(timeHiTemp/60)+":"+(timeHiTemp%60)
			;
		sLine+=
			"\t'"+(timeLoTemp/60)+":"+(timeLoTemp%60)
			+"\t'"+(timeHiHum/60)+":"+(timeHiHum%60)
			+"\t'"+(timeLoHum/60)+":"+(timeLoHum%60)
			+"\t'"+(timeHiBar/60)+":"+(timeHiBar%60)
			+"\t'"+(timeLoBar/60)+":"+(timeLoBar%60)
			+"\t'"+(timeHiSpeed/60)+":"+(timeHiSpeed%60)
			+"\t"
		;
		}//endElse
		if (bDecimalComma)
		{
			sLine = replaceDecimalPt(sLine);
		}

		// Type 2 fields are appended to the current day's summary line, after the day index
		// written by readDayIndex.
		sSummariesText+= sLine;

	}//	readType_2_Record( int iDay )

private void readType_3_Record( int iDay )
	{
		short hiSolar = byteToShort(rebuffering(records,6,2));
		short dailySolarEnergy = byteToShort(rebuffering(records,8,2));
		short minSunlight = byteToShort(rebuffering(records,10,2));
		short timeHiSolarRad=0x0FFF, s1, s2, value=0;
		int k,fieldIndex;
		int[] direction = new int[16];

		for (k=0; k<16; k++ )
		{
			// The same 12-bit packing as in readType_2_Record, starting at byte 36: the 16 values
			// fill bytes 36-59.
			fieldIndex = 36+(k/2)*3;
			//split by bytes, just like in second record
			s1= records[fieldIndex];
				   s2= (short) (records[fieldIndex+2]&0x0f);
			if (k%2== 0)
			{
					s1= (s1<0?(short)(s1+256)   :s1);
					s2= (s2<0?(short)(s2+16):s2);
				value = (short) (s1 + s2*256);
				direction[k]= value;
			}
		   	if (k%2== 1)
		   	{
		   		s1= records[fieldIndex+1];
		   		s2= (short) ((records[fieldIndex+2]&0xf0) >>4);
		   		s1= (s1<0?(short)(s1+256)   :s1);
		   		s2= (s2<0?(short)(s2+16):s2);
		   		value = (short) (s1 + s2*256);
	  			direction[k] = value;
			}//endIf
		}//endFor
			for (k=0; k<10; k++ )
			{
			//time of Hi Solar Radiation
				fieldIndex = 60+(k/2)*3;
			s1= records[fieldIndex];
			s2= (short) (records[fieldIndex+2]&0x0f);
			value = 0;
			if (k%2== 0)
				{
					s1= (s1<0?(short)(s1+256)   :s1);
					s2= (s2<0?(short)(s2+16):s2);
			  value = (short) (s1 + s2*256);
				 }
			   	if (k%2== 1)
			   	{
			   		s1= records[fieldIndex+1];
			   		s2= (short) ((records[fieldIndex+2]&0xf0) >>4);
			   		s1= (s1<0?(short)(s1+256)   :s1);
			   		s2= (s2<0?(short)(s2+16):s2);
			   		 value = (short) (s1 + s2*256);
			   	}
				switch (k)
				{
						case  0:timeHiSolarRad= value;
						break;
					default:break;
				}//endSwitch
			}//endFor
		sLine = "";
		if (!bRecalculate)
		{
			sLine+=
						hiSolar
						+"\t"+dailySolarEnergy
						+"\t"+minSunlight
						;
		}
		else//bRecalculate == true
		{
			sLine+=
					hiSolar
					+"\t"+((float)dailySolarEnergy)/10
					+"\t"+minSunlight
					;
		}//endElse
		for (int i=0;i<16; i++)
		{
			sLine+="\t"+direction[i]; // no recalculation
		}
		sLine+= //min
			"\t'"+(timeHiSolarRad/60)+":"+(timeHiSolarRad%60)
			;

		if (bDecimalComma)
		{
			sLine = replaceDecimalPt(sLine);
		}
		// Type 3 fields continue the same day line, after any type 2 fields.
		sSummariesText+= sLine;

	}//_______________readType_3_Record( int iDay )

	private static String replaceDecimalPt(String sLine)
	{
		String sLeft="";
		String sRight=sLine;
		int iPos= sRight.indexOf(".");
		while (iPos> -1)
		{
			// Copies the text before each '.', adds a comma, and keeps scanning the rest;
			// "12.5\t3.0" becomes "12,5\t3,0".
			sLeft+= sRight.substring(0,iPos);
			sLeft+= ",";
			sRight = sRight.substring(iPos+1,sRight.length());
			iPos= sRight.indexOf(".");
		}//endWhile
		return sLeft+sRight;
	}//________________replaceDecimalPt(String sLine)


// little-endian byte order
public static int byteToInt (byte[] id)
{
	int result = 0;
        // Reads the 4 bytes from the most significant (index 3) down to index 0: bytes E8 03 00 00
        // (hex) give 3*256 + 232 = 1000.
        for (int k =3; k>=0; k--) {
            int iZiffer = id[k];
		result = result*256 + (iZiffer<0?iZiffer+256:iZiffer);
        }//endForK
	return result ;
}

public static byte[] rebuffering ( byte[] buffer, int iStart, int len)
{
	// Copies len bytes starting at iStart into a new array; it throws if the range runs past the
	// end of the buffer.
	byte[] id = new byte[len];
	for (int i=0; i<len;i++ )
		{
			id[i] = buffer[iStart+i];
		}
	return id;
}

// little-endian byte order
public static short byteToShort (byte[] id)
{
	short result = 0;
        // Two bytes, high byte first: E8 03 (hex) give 1000. Values from 32768 up wrap to negative
        // numbers through the short cast.
        for (int k =1; k>=0; k--) {
            int iZiffer = id[k];
		result = (short) (result*256 + (iZiffer<0?iZiffer+256:iZiffer));
        }//endForK
	return result ;
}

public void writingValue_1(String nameOfFile)
{
   try
    {
		// Detail output is written only when "only summaries" is off; a write error is shown in
		// the window.
		if (!onlySummary)
		{
    	// The name gets ".txt" appended, so "x.wlk" becomes "x.wlk.txt", and an existing file of
    	// that name is overwritten.
    	PrintWriter putItBack = new PrintWriter(new FileWriter( nameOfFile+(".txt")));
    	putItBack.println(sWholeText);
    	putItBack.close ();
    	}
    }
    catch (IOException ex)
    {
     myText.setText("cannot write!");
     }
   }//____________writingValue_1

public void writingValue_2(String nameOfFile)
{
	try
	{
		// FileWriter replaces any earlier summaries file of the same name.
		PrintWriter putItBack = new PrintWriter(new FileWriter( nameOfFile+(
									"_summaries.txt")));
		putItBack.println(sSummariesText);
		putItBack.close();
	}
	catch (IOException ex)
   { myText.setText("cannot write!"); }

 } //____________writingValue_2

}
