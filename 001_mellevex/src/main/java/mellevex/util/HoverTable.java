/*
 * Generates a hover popup for a JSP page: a hidden, absolutely positioned div with one table row
 * per message, JavaScript ShowPopup/HidePopup functions, and a link whose mouse handlers call
 * them. Position controls both how the generated script computes the popup's top and left and
 * which browser values (event, this) the handler passes in. printJS, printHoverDiv and printLink
 * all write to the session's JspWriter and each reads the message list at print time, so every
 * message should be added before printing.
 */
package mellevex.util;

import mellevex.imsession.IMSession;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Vector;

import javax.servlet.jsp.JspWriter;

public class HoverTable
{
	/**
	 * ABSOLUTE uses the offset as the coordinate itself; MOUSE adds it to the pointer position;
	 * ELEMENT_TOPLEFT adds it to the hovered element's left/top; ELEMENT_BOTTOMRIGHT also adds the
	 * element's width or height.
	 */
	public static enum OffsetType { ABSOLUTE, MOUSE, ELEMENT_TOPLEFT, ELEMENT_BOTTOMRIGHT };

	/**
	 * Holds the x and y rules independently, so a popup can, for example, follow the mouse
	 * horizontally but sit at a fixed top.
	 */
	static public class Position
	{
		OffsetType m_xType;
		OffsetType m_yType;
		int m_xOffset;
		int m_yOffset;
			
		public Position( OffsetType xType, int xOff, OffsetType yType, int yOff )
		{
			m_xType = xType;
			m_yType = yType;
			m_xOffset = xOff;
			m_yOffset = yOff;
		}

		boolean needMouse() {
			return ( (m_xType == OffsetType.MOUSE) ||
					(m_yType == OffsetType.MOUSE) );
		}

		boolean needElement() {
			return ( (m_xType == OffsetType.ELEMENT_TOPLEFT) || (m_yType == OffsetType.ELEMENT_TOPLEFT) ||
					(m_xType == OffsetType.ELEMENT_BOTTOMRIGHT) || (m_yType == OffsetType.ELEMENT_BOTTOMRIGHT) );
		}
		
		/**
		 * Builds the leading parameters of the generated ShowPopup declaration; its order must
		 * match getCallArgs. Example: MOUSE for x and ELEMENT_TOPLEFT for y gives "mouse, elem, "
		 * here and "event, this, " in the handler, each followed by the row-id array.
		 */
		String getFuncArgs() {
			StringBuffer b = new StringBuffer();

			if (needMouse()) b.append( "mouse, " );
			if (needElement()) b.append( "elem, " );

			return b.toString();
		}

		String getCallArgs() {
			StringBuffer b = new StringBuffer();

			if (needMouse()) b.append( "event, " );
			if (needElement()) b.append( "this, " );
			
			return b.toString();
		}

		/**
		 * Writes one JavaScript assignment for the left edge. Example: ELEMENT_BOTTOMRIGHT with
		 * offset 5 gives "hp.style.left = calcElementLeft( elem ) + elem.offsetWidth + 5";
		 * calcElementLeft is not emitted by this class, so the page must supply it.
		 */
		void printAssignmentX( Writer out, String property )
		throws IOException
		{
			out.write( "    " );
			if ( m_xType == OffsetType.ABSOLUTE )
			{
				out.write( property +  " = " + m_xOffset + "\n" );
			}
			else if ( m_xType == OffsetType.MOUSE )
			{
				// Browsers that lack mouse.x fall back to pageX; the declaration and the
				// assignment end up on the same output line.
				out.write( "var x = (typeof mouse.x == 'undefined') ? mouse.pageX : mouse.x;" );
				out.write( property +  " = x + " + m_xOffset + "\n" );
			}
			else
			{
				String call = "calcElementLeft( elem )";
				if ( m_xType == OffsetType.ELEMENT_TOPLEFT )
				{
					out.write( property +  " = " + call + " + " + m_xOffset + "\n" );
				}
				else
				{
					out.write( property +  " = " + call + " + elem.offsetWidth + " + m_xOffset + "\n" );
				}
			}
		}

		/**
		 * Same scheme as printAssignmentX, using calcElementTop and offsetHeight for the top edge.
		 */
		void printAssignmentY( Writer out, String property )
		throws IOException
		{
			out.write( "    " );
			if ( m_yType == OffsetType.ABSOLUTE )
			{
				out.write( property +  " = " + m_yOffset + "\n" );
			}
			else if ( m_yType == OffsetType.MOUSE )
			{
				out.write( "var y = (typeof mouse.y == 'undefined') ? mouse.pageY : mouse.y;" );
				out.write( property +  " = y + " + m_yOffset + "\n" );
			}
			else
			{
				String call = "calcElementTop( elem )";
				if ( m_yType == OffsetType.ELEMENT_TOPLEFT )
				{
					out.write( property +  " = " + call + " + " + m_yOffset + "\n" );
				}
				else
				{
					out.write( property +  " = " + call + " + elem.offsetHeight + " + m_yOffset + "\n" );
				}
			}
		}
}

	/**
	 * One popup row; its id becomes the tr id that ShowPopup and HidePopup look up.
	 */
	static public class Message
	{
		String m_id;
		String m_icon;
		String m_color;
		String m_message;
		boolean m_bIsBold = true;

		private static long MSGCOUNTER = 0;
		/**
		 * The counter is shared by all messages in the JVM and synchronized so concurrent requests
		 * still get distinct ids such as HoverTr_1, HoverTr_2.
		 */
		private static synchronized String generateID()
		{
			MSGCOUNTER++;
			return "HoverTr_" + MSGCOUNTER;
		}

		public Message( String id, String icon, String color, String message )
		{
			m_id = id;
			m_icon = icon;
			m_color = color;
			m_message = message;
		}

		/**
		 * Defaults: generated id, no icon, color "black", and bold from the field initializer.
		 */
		public Message( String message )
		{
			this(generateID(), null, "black", message);
		}

		public String getId() {
			return m_id;
		}

		public void setBold( boolean bIsBold ) {
			m_bIsBold = bIsBold;
		}
		
		public String getIcon( IMSession s )
		{
			if ( m_icon != null )
			{
				return "&nbsp;&nbsp;" + JSHelper.getJsImage( s, m_icon, "" );
			}
			else
			{
				return "";
			}
		}

		/**
		 * The color becomes part of a CSS class name, not a color value. Example: color "black",
		 * bold on gives "<b><span class=FontHoverblack>text</span></b>".
		 */
		public String getMessage()
		{
			String msg = m_message;

			if ( m_color != null )
			{
				String color = m_color;
				msg = "<span class=FontHover" + color + ">" + msg + "</span>";
			}

			if ( m_bIsBold ) {
				msg = "<b>" + msg + "</b>";
			}

			return msg;
		}
	}

	private static long COUNTER = 0;
	/**
	 * Separate counter from Message, yielding div ids Hover_1, Hover_2 and so on.
	 */
	private static synchronized String generateID()
	{
		COUNTER++;
		return "Hover_" + COUNTER;
	}
	
	Vector<Message> m_messages = new Vector<Message>();
	String m_divId;
	Position m_position;
	
	public HoverTable( String id, Position pos )
	{
		m_divId = id;
		m_position = pos;
	}
	
	public HoverTable( Position pos )
	{
		this(generateID(), pos);
	}

	public boolean add( Message msg )
	{
		return m_messages.add( msg );
	}

	/**
	 * add the necessary javascript
	 * @param s the session
	 * @throws IOException 
	 */
	public void printJS( IMSession s ) throws IOException
	{
		// add js-functions
		JspWriter jwr = s.out;
		jwr.println( "<script type=\"text/javascript\">" );

		// allTrs lists every message id so HidePopup can collapse all rows; with no messages it
		// prints "new Array( )".
		jwr.print  ( "  var allTrs = new Array(" );
		{
			boolean first = true;
			for ( Message msg : m_messages )
			{
				if ( first ) {
					first = false;
				} else {
					jwr.print( ", " );
				}
				jwr.print( "\"" + msg.getId() + "\"" );
			}
		}
		jwr.println( " );" );

		jwr.println( "  function ShowPopup( " + m_position.getFuncArgs() + "trs) {" );
		jwr.println( "    hp = document.getElementById(\"" + m_divId + "\");" );

		// Top is assigned before left; the MOUSE branches declare their own local x and y.
		m_position.printAssignmentY( jwr, "hp.style.top" );
		m_position.printAssignmentX( jwr, "hp.style.left" );

		jwr.println( "    hp.style.visibility = \"Visible\";" );

		// show the given trs
		jwr.println( "    for (var i = 0; i < trs.length; i++) {" );
		jwr.println( "      var obj = document.getElementById( trs[i] );" );
		jwr.println( "      if ( obj ) {" );
		// MSIE rows are toggled through display, others through visibility; this must match the
		// initial row style in printHoverDiv or the rows never appear.
		if ( s.bIsMSIE ) {
			jwr.println( "        obj.style.display = \"inline\";" );
		} else {
			jwr.println( "        obj.style.visibility = \"visible\";" );
		}
		jwr.println( "      }" );
		jwr.println( "    }" );

		jwr.println( "  }" );

		jwr.println( "  function HidePopup() {" );
		jwr.println( "    hp = document.getElementById(\"" + m_divId + "\");" );
		jwr.println( "    hp.style.visibility = \"Hidden\";" );

		jwr.println( "    for (var i = 0; i < allTrs.length; i++) {" );
		jwr.println( "      var obj = document.getElementById( allTrs[i] );" );
		jwr.println( "      if ( obj ) {" );
		if ( s.bIsMSIE ) {
			jwr.println( "        obj.style.display = \"none\";" );
		} else {
			jwr.println( "        obj.style.visibility = \"collapse\";" );
		}
		jwr.println( "      }" );
		jwr.println( "    }" );
		jwr.println( "  }" );

		jwr.println( "</script>" );
	}

	/**
	 * add the necessary divs/trs, etc.
	 * Note: the position may be overwritten inside the ShowPopup method!
	 * @param s the session
	 * @throws IOException 
	 */
	public void printHoverDiv( IMSession s ) throws IOException
	{
		// add divs/trs, etc.
		JspWriter jwr = s.out;
		// The fixed top and left here only apply until ShowPopup overwrites them.
		jwr.println( "<div id=\"" + m_divId + "\" class=\"Hover\" style=\"visibility: hidden; position: absolute; top: 26px; left: 28px;\">" );
		jwr.println( " <center>" );
		jwr.println( "  <table>" );
		jwr.println( "   <tbody>" );

		for ( Message msg : m_messages )
		{
			// Every row starts hidden using the same property that ShowPopup later flips.
			jwr.print  ( "    <tr id=\"" + msg.getId() + "\" " );
			if ( s.bIsMSIE ) {
				jwr.println( "style=\"display: none;\">" );
			} else {
				jwr.println( "style=\"visibility: collapse;\">" );
			}
			jwr.print  ( "     <TD width=\"10%\" align=center style=\"vertical-align: top\">" );
			jwr.print  ( msg.getIcon( s ) );
			jwr.println( "</TD>" );
			jwr.print  ( "     <TD style=\"vertical-align: top;\">" );
			jwr.print  ( msg.getMessage() );
			jwr.println( "</BR></td>" );
			jwr.println( "    </tr>" );
		}

		jwr.println( "   </tbody>" );
		jwr.println( "  </table>" );
		jwr.println( " </center>" );
		jwr.println( "</div>" );
	}

	/**
	 * prints the hover link/html-element
	 */
	public void printLink( IMSession s, Collection<String> ids, String htmlElement )
	throws IOException
	{
		JspWriter jwr = s.out;
		// The link id is the div id plus "_link", so each table's link gets a distinct id.
		jwr.print	( "<a id=\"" + m_divId + "_link\" style=\"cursor: default;\"" );
		printOnMouseOver( jwr, ids );
		printOnMouseOut(jwr);
		jwr.print	( ">" );
		jwr.print	( htmlElement );
		jwr.println	( "</a><BR>" );
	}

	/**
	 * prints out onMouseOver call depending on the given trs
	 */
	public void printOnMouseOver( Writer jwr, Collection<String> ids )
	throws IOException
	{
			// Example: MOUSE positioning and ids a, b produce onMouseOver="ShowPopup(event, new
			// Array('a', 'b'));". An empty collection shows the popup with no rows revealed.
			jwr.write( " onMouseOver=\"ShowPopup(" );
			jwr.write( m_position.getCallArgs() );
			jwr.write( "new Array(" );
			boolean first = true;
			for ( String id : ids )
			{
				if ( first ) {
					first = false;
				} else {
					jwr.write( ", " );
				}
				jwr.write( "'" + id + "'" );
			}
			jwr.write( "));\"" );
	}

	/**
	 * prints out onMouseOut call
	 */
	public void printOnMouseOut( Writer jwr )
	throws IOException
	{
			jwr.write( " onMouseOut=\"HidePopup();\"" );
	}
}
