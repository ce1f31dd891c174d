/*
 * Renders the HTML for a layout macro that scans, uploads, shows, prints and deletes attachments
 * tied to the root record of a database layout data source. checkProperties validates the macro
 * properties and caches them in fields, and getHtml reads those fields, so checkProperties must
 * run before getHtml. In generic mode getHtml lists every file stored for the scan type and record
 * id in a table. Otherwise it handles one named scan file. For each file shown, putPrintButtons
 * adds print links chosen by the print type and the kind of file.
 */
package mellevex.layout.macro.button;

import mellevex.exception.IMException;
import mellevex.jsputil.AttachmentManager;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.DBLDSEntry;
import mellevex.layout.datasource.DBLDSRecord;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;
import mellevex.util.JSHelper;

public class UploadButtonMacro extends ButtonMacro {

	protected static final String PRINTTYPE  = "printtype";
	protected static final String SCANTYPE   = "scantype";
	protected static final String SCANNAME   = "scanname";
	protected static final String SOURCE     = "source";
	protected static final String PREVIEW    = "preview";
	protected static final String GENERIC    = "generic";
	public  static final String LPPARAMS   = "lpparams";
	protected static final String TARGETTYPE = "targettype";
	/**
	 * Number of attachment cells per table row in the generic listing; once a row holds this many,
	 * the next file starts a new row.
	 */
	protected static final int MAXCELLNUM = 8;


    /**
     * After checkProperties this is exactly "client", "server" or "client&server"; putPrintButtons
     * branches on these values.
     */
    private String m_printType;
    private boolean m_isPreview            = false;
    private boolean m_isGeneric            = false;

	private String m_scanType;
	/**
	 * Holds the configured name after getNameWithoutExtension, with ".pdf" added for a pdf target;
	 * it is not read in generic mode.
	 */
	private String m_scanName;
	/**
	 * Compared with "scan" in getHtml to choose scan buttons over upload buttons; it is not read
	 * in generic mode.
	 */
	private String m_source;
	/**
	 * In non-generic mode this ends up as "pdf" or "jpg". In generic mode it keeps the configured
	 * or default value, which may be something else.
	 */
	private String m_targettype = null;

	public UploadButtonMacro(LayoutPart pPart) {
		super(pPart);
	}

	public void init() throws IMException {
	}

	/**
	 * Throws IMException for a missing or illegal property. The macro ID, if any, is added to the
	 * message.
	 */
	public void checkProperties() throws IMException {
		String id = getID();
		// Suffix for error messages: a space plus the ID, or empty when there is no ID.
		String sfx = id == null ? "" : " " + id;

		// ----------------------------------------------------------------------------------------- type of print button
   		m_printType = getProperty(PRINTTYPE);
   		if (m_printType == null) {
   			throw new IMException("Required property \"" + PRINTTYPE + "\" missing in RecordButtonMacro" + sfx + "!");
   		}
   		// The match is exact and case-sensitive, so for example "Server" or "client, server" is
   		// rejected.
   		if (!"client".equals(m_printType) && !"server".equals(m_printType) && !"client&server".equals(m_printType)) {
   			throw new IMException("Illegal value of property \"" + PRINTTYPE + "\": \"" + m_printType +  "\" in RecordButtonMacro " + sfx + "!");
   		}

		// Only the literal "yes" turns the flag on; an absent property or any other value leaves
		// it false.
		if ("yes".equals(getProperty(PREVIEW))) {
			m_isPreview = true;
		}

		if ("yes".equals(getProperty(GENERIC))) {
			m_isGeneric = true;
		}

		m_targettype = getProperty(TARGETTYPE);
		if (null == m_targettype) {
			// With no targettype property, the default comes from AttachmentManager.
			m_targettype = AttachmentManager.getScanTargetType();
		}
		// In non-generic mode any value other than "pdf" is forced to "jpg", e.g. "tif" becomes
		// "jpg". Generic mode skips this step.
		if (! m_isGeneric) {
			if (! "pdf".equals(m_targettype)) {
				m_targettype = "jpg";
			}
		}

   		m_scanType = getProperty(SCANTYPE);
   		// The scan type is required in both modes; an empty string counts as missing.
   		if (m_scanType == null || m_scanType.length() == 0) {
   			throw new IMException("Required property \"" + SCANTYPE + "\" missing in RecordButtonMacro" + sfx + "!");
   		}
   		if (! m_isGeneric) {
	   		m_scanName = getProperty(SCANNAME);
	   		if (m_scanName == null || m_scanName.length() == 0) {
	   			throw new IMException("Required property \"" + SCANNAME + "\" missing in RecordButtonMacro" + sfx + "!");
	   		}
	   		m_scanName = AttachmentManager.getNameWithoutExtension(m_scanName);
	   		// Only a pdf target gets an extension here. A jpg target leaves the name bare, and
	   		// getHtml then also tries it with ".jpg".
	   		if ("pdf".equals(m_targettype)) {
	   			m_scanName += ".pdf";
	   		}

	   		m_source   = getProperty(SOURCE);
	   		if (m_source == null || m_source.length() == 0) {
	   			throw new IMException("Required property \"" + SOURCE + "\" missing in RecordButtonMacro" + sfx + "!");
	   		}
   		}
	}



	/**
	 * Replaces the five HTML-special characters with entities and copies all others unchanged,
	 * e.g. a<b&"c" becomes a&lt;b&amp;&quot;c&quot;. A null input returns null.
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&':  sb.append("&amp;");  break;
				case '<':  sb.append("&lt;");   break;
				case '>':  sb.append("&gt;");   break;
				case '"':  sb.append("&quot;"); break;
				case '\'': sb.append("&#39;");  break;
				default:   sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Returns "&lpparams=" plus the URL-encoded property, or an empty string when the property is
	 * absent or empty. Only the server print URLs append it.
	 */
	private String getLpParamsURLPart() {
		String lpparams = "";
		String paramsStr  = getProperty(LPPARAMS);
		if (paramsStr != null && paramsStr.length() > 0) {
			lpparams = "&lpparams=" + Helper.URLEncode(paramsStr);
		}
		return lpparams;
	}


	/**
	 * path is a relative attachment file name. "client&server" meets both conditions below and
	 * emits both groups of buttons. Where printing is not offered, a button with a ".d" suffix and
	 * a message is emitted in place of a link.
	 */
	public String putPrintButtons (String path, LayoutDataSource pDs) {
		StringBuffer btnBuff = new StringBuffer(1024);
		Helper.DEBUG("Uploading", "filename (scanmacro): " + path);
		if (m_printType.equals("client") || m_printType.equals("client&server")) {
			// Client printing covers images and multi-file attachments, but not PDFs.
			if (AttachmentManager.isImage (path) || AttachmentManager.isMultiple(path)) {
				String printSource = "/scheduler/printStatic.jsp?cFileName="+Helper.URLEncode(path)+"&cPrintType=client";
				if (m_isPreview) {
					printSource += "&cPreview=yes";
				}
				btnBuff.append("<A HREF='#' onClick=\"window.open('"+printSource+"', 'printStatic', 'toolbar=no,location=no,status=no,menubar=no,scrollbars=yes,resizable=yes, width=1024, height=768'); return false;\"> ");
				btnBuff.append(JSHelper.getJsButton(pDs.getSession(), "printWorkstation", "Print on Workstation"));
				btnBuff.append("</A>&nbsp;");
			}
			else {
				btnBuff.append(JSHelper.getJsButton(pDs.getSession(), "printWorkstation.d", "Print is possible by Show Attachment"));
				btnBuff.append("&nbsp;");
			}
		}
		if (m_printType.equals("server") || m_printType.equals("client&server")) {
			// Server printing also accepts PDFs. The branches below are tested in order: PDF
			// first, then preview, then multi-file, then a single image.
			if (AttachmentManager.isImage (path)|| AttachmentManager.isPdf(path) || AttachmentManager.isMultiple(path)) {
				if (AttachmentManager.isPdf(path)) {
					// Only the PDF branch passes a full path, built from the attachment root
					// directory plus the relative path.
					String pdffile = Helper.URLEncode(AttachmentManager.getDirRoot() + "/" + path);
					String printSource = "/scheduler/printPdf.jsp?cFileName=" + pdffile + getLpParamsURLPart();
					btnBuff.append("<A HREF='#' onClick=\"window.open('"+printSource+"', 'printStatic', 'toolbar=no,location=no,status=no,menubar=no,scrollbars=yes,resizable=yes, width=200, height=50'); return false;\"> ");
				}
				else if (m_isPreview) {
					String noPrevSource = "/scheduler/printStatic.jsp?cFileName="+Helper.URLEncode(path)+"&cPrintType=server&cPreview=yes" + getLpParamsURLPart();
					btnBuff.append("<A HREF='#' onClick=\"window.open('"+noPrevSource +"', 'printStatic', 'toolbar=no,location=no,status=no,menubar=no,scrollbars=yes,resizable=yes, width=1024, height=768'); return false;\"> ");
				}
				else if (AttachmentManager.isMultiple(path)) {
					String printSource = "/scheduler/printServerGS.jsp?cFileName="+Helper.URLEncode(path) + getLpParamsURLPart();
					btnBuff.append("<A HREF='#' onClick=\"window.open('"+printSource+"', 'printStatic', 'toolbar=no,location=no,status=no,menubar=no,scrollbars=yes,resizable=yes, width=200, height=50'); return false;\"> ");
				}
				else {
					String staticUrl = "/scheduler/printStatic.jsp?cFileName="+Helper.URLEncode(path)+"&cPrintType=server";

					// The whole printStatic URL is encoded into one cPrintURL value, so its own
					// "&" and "=" are not read as separate parameters of printServer.jsp.
					String printSource = "/scheduler/printServer.jsp?cPrintURL="+Helper.URLEncode(staticUrl) + getLpParamsURLPart() ;
					btnBuff.append("<A HREF='#' onClick=\"window.open('"+printSource+"', 'printStatic', 'toolbar=no,location=no,status=no,menubar=no,scrollbars=yes,resizable=yes, width=200, height=50'); return false;\"> ");
				}
				// The printer info is joined straight after "Print on" with no separator added
				// here.
				btnBuff.append(JSHelper.getJsButton(pDs.getSession(), "printServer", "Print on" + AttachmentManager.getPrinterInfoOnButton(pDs.getSession())));
				btnBuff.append("</A>&nbsp;");
			}
			else {
				btnBuff.append(JSHelper.getJsButton(pDs.getSession(), "printServer.d", "Print not possible"));
				btnBuff.append("&nbsp;");
			}
		}
		return btnBuff.toString();
	}

	/**
	 * Casts pDs to DBLayoutDataSource, so another LayoutDataSource type throws ClassCastException.
	 * Mode "editonly" adds scan, upload and delete links; other modes only show and print.
	 */
	public String getHtml(String ind, String mode, LayoutDataSource pDs, String idname) {
		StringBuffer html = new StringBuffer(1024);


		String queryString = "";
		String idValue = "";
		DBLDSEntry ent = ((DBLayoutDataSource) pDs).getEntry();
		if (ent != null) {
			DBLDSRecord rec = ent.getRootRecord();
			if (rec != null) {
				// The id is set only when the root record has exactly one row ID. With none or
				// several it stays "", and the lookups and links use an empty id.
				if (rec.m_rowID.size() == 1) {
					idValue = rec.m_rowID.get(0);
				}
				Helper.DEBUG("UploadButtonMacro", "idValue:" + idValue);
			}
		}

		boolean showScanButton = true;

		// Added to scan URLs to request PDF output in place of JPG.
		final String PDF_COMMAND = "&cPDF=true";

		if (m_isGeneric) {
			queryString = queryString + "?type="+m_scanType+"&id="+idValue ;
			if (mode.equals("editonly")) {
				if (showScanButton) {
					// A target of "pdf" shows only the PDF scan button and "jpg" only the JPG one.
					// Any other value, possible in generic mode, shows both.
					if (! "pdf".equals(m_targettype)) {
						html.append("<A HREF=\"#\" onclick=\"window.open( '/scheduler/getscanname.jsp"+queryString+"&cGeneric=yes" +"', 'PopUpScan', 'resizable=yes,width=650,height=240'); return false;\"> ");
						html.append(JSHelper.getJsButton(pDs.getSession(), "scan", "Scan Attachment In JPG"));
						html.append("</A>&nbsp;");
					}


					if (! "jpg".equals(m_targettype)) {
						html.append("<A HREF=\"#\" onclick=\"window.open( '/scheduler/getscanname.jsp"+queryString+PDF_COMMAND+"&cGeneric=yes" +"', 'PopUpScan', 'resizable=yes,width=650,height=240'); return false;\"> ");
						html.append(JSHelper.getJsButton(pDs.getSession(), "scan", "Scan Attachment In PDF"));
						html.append("</A>&nbsp;");
					}
				}
				html.append("<A HREF=\"#\" onclick=\"window.open( '/scheduler/browseupload.jsp"+queryString+"&cGeneric=yes" +"', 'PopUpBrowse', 'resizable=yes,width=800,height=240'); return false;\"> ");
				html.append(JSHelper.getJsButton(pDs.getSession(), "uploadButton", "Upload Attachment"));
				html.append("</A>&nbsp;");
			}
			String files[] = AttachmentManager.getNamesGeneric(m_scanType, idValue);
			// When the lookup yields null or no names, no table is written.
			if (files != null && files.length > 0) {
				html.append("<table width=\"100%\" border=1 class=BgShadow><tr>");
				for (int i = 0; i < files.length; i++) {
					// Row breaks come before cells 8, 16, and so on; i=0 is skipped so no empty
					// row opens the table.
					if (i != 0 && i % MAXCELLNUM == 0) {
						html.append("</tr><tr>");
					}
					// File names are escaped before being written as cell text.
					html.append("<td>" + escapeHtml(files[i]) + "<BR>");
					String fileName = AttachmentManager.getRelativeFileNameGeneric(m_scanType, idValue, files[i]);
					if (AttachmentManager.isMultipleGeneric(m_scanType, idValue, files[i])) {
						html.append("<A HREF=\"#\" onclick=\"window.open( '/cases/showmultipleattachment.jsp?cFileName="+Helper.URLEncode(fileName)+"', 'PopUpScan', 'resizable=yes,scrollbars=yes,width=1024,height=768'); return false;\"> ");
					}
					else {
						html.append("<A HREF=\"#\" onclick=\"window.open( '/cases/showattachment.jsp?cFileName="+Helper.URLEncode(fileName)+"', 'PopUpScan', 'resizable=yes,scrollbars=yes,width=1024,height=768'); return false;\"> ");
					}
					html.append(JSHelper.getJsButton(pDs.getSession(), "openButton", "Show Attachment"));
					html.append("</A>&nbsp;");
					html.append(putPrintButtons(fileName, pDs));

					if (mode.equals("editonly")) {
						html.append(  "<A HREF=\"#\" onclick=\"window.open( '/scheduler/delattachment.jsp?cFileName="+Helper.URLEncode(fileName)+"&cPreview=yes"+"', 'DelAttachment', 'resizable=yes,scrollbars=yes,width=1024,height=768'); return false;\"> ");
						html.append(JSHelper.getJsButton(pDs.getSession(), "deleteButton", "Delete Attachment"));
						html.append("</A>&nbsp;");
					}
					html.append("</td>");
				}
				html.append("</tr></table>");
			}
		}
		else {
			queryString = queryString + "?type="+m_scanType+"&id="+idValue ;
			// Non-generic mode writes a one-row table holding a status cell and a button cell.
			html.append(ind+"<table cellpadding=0 cellspacing=0><tr>\n");
			boolean foundFile = false;
			boolean jpgFile = false;
			String jpgScanName = m_scanName + ".jpg";

			// The first lookup uses m_scanName as stored; for a jpg target that name has no
			// extension.
			if (AttachmentManager.getFile(m_scanType, idValue, this.m_scanName) != null) {
				foundFile = true;
			}
			// fall back to a stored JPG version of the scan name
			if (!foundFile && "jpg".equals(m_targettype)) {
				if (AttachmentManager.getFile(m_scanType, idValue, jpgScanName) != null) {
					foundFile = true;
					// Records that the ".jpg" name matched, so the show, print and delete links
					// below use jpgScanName.
					jpgFile = true;
				}
			}

			if (!foundFile) {
				// The status cell appears only when neither lookup found a file.
				html.append(ind + "<td>Not Uploaded&nbsp;&nbsp;</td>");
			}
			html.append(ind+"<td>");
			if (mode.equals("editonly")) {
				// Source "scan" gives scan buttons; any other value gives the upload button.
				if ("scan".equals(m_source)) {
					if (showScanButton) {
						if (! "pdf".equals(m_targettype)) {
							html.append("<A HREF=\"#\" onclick=\"window.open( '/scheduler/scan.jsp"+queryString+"&name="+this.m_scanName+"&settings=true" +"', 'PopUpScan', 'resizable=yes,width=250,height=100'); return false;\"> ");
							html.append(JSHelper.getJsButton(pDs.getSession(), "scan", "Scan Attachment In JPG"));
							html.append("</A>&nbsp;");
						}

						if (! "jpg".equals(m_targettype)) {
							html.append("<A HREF=\"#\" onclick=\"window.open( '/scheduler/scan.jsp"+queryString+"&name="+this.m_scanName+PDF_COMMAND+"&settings=true" +"', 'PopUpScan', 'resizable=yes,width=250,height=100'); return false;\"> ");
							html.append(JSHelper.getJsButton(pDs.getSession(), "scan", "Scan Attachment In PDF"));
							html.append("</A>&nbsp;");
						}
					}
				}
				else {
					html.append("<A HREF=\"#\" onclick=\"window.open( '/scheduler/browseupload.jsp"+queryString+"&name="+this.m_scanName +"', 'PopUpBrowse', 'resizable=yes,width=800,height=240'); return false;\"> ");
					html.append(JSHelper.getJsButton(pDs.getSession(), "uploadButton", "Upload Attachment"));
					html.append("</A>&nbsp;");
				}
			}
			if (foundFile) {
				String name = this.m_scanName;
				if (jpgFile) {
					name = jpgScanName;
				}
				String fileName = AttachmentManager.getRelativeFileName(m_scanType, idValue, name);
				if (AttachmentManager.isMultiple(m_scanType, idValue, this.m_scanName)) {
					html.append("<A HREF=\"#\" onclick=\"window.open( '/cases/showmultipleattachment.jsp?cFileName="+Helper.URLEncode(fileName)+"', 'PopUpScan', 'resizable=yes,scrollbars=yes,width=1024,height=768'); return false;\"> ");
				}
				else {
					// The single-file link passes type, id and name as query parameters instead of
					// a cFileName path.
					html.append("<A HREF=\"#\" onclick=\"window.open( '/cases/showattachment.jsp"+queryString+"&name="+name +"', 'PopUpScan', 'resizable=yes,scrollbars=yes,width=1024,height=768'); return false;\"> ");
				}

				html.append(JSHelper.getJsButton(pDs.getSession(), "openButton", "Show Attachment"));
				html.append("</A>&nbsp;");
				// Print buttons receive the same relative file name that was resolved above.
				html.append(putPrintButtons(AttachmentManager.getRelativeFileName(m_scanType, idValue, name), pDs));

				if (mode.equals("editonly")) {
					// Deleting identifies the file by type, id and resolved name, and opens with
					// cPreview=yes.
					html.append(  "<A HREF=\"#\" onclick=\"window.open( '/scheduler/delattachment.jsp"+queryString+"&name="+name +"&cPreview=yes"+"', 'DelAttachment', 'resizable=yes,scrollbars=yes,width=1024,height=768'); return false;\"> ");
					html.append(JSHelper.getJsButton(pDs.getSession(), "deleteButton", "Delete Attachment"));
					html.append("</A>&nbsp;");
				}
			}
			html.append("</td></tr></table>\n");
		}
		return html.toString();
	}
}
