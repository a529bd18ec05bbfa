import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * EpdPanel is jpanel display which shows content of given Epd file.
 * The left side show the tree means directory structure of Epd file.
 * When user select specific document in tree side. The right side 
 * will display corresponding content.
 *
 */
public class EpdPanel extends JPanel implements TreeSelectionListener
{
	JScrollPane			rightScrollPane;
	JScrollPane			leftScrollPane;
	Epd					epd;
	TreeModel			epdTreeModel;
	JTree				directoryTree;
	int					contentType;	// Content Type
	int					contentIndex;	// Index of "epd" data
	
	public EpdPanel( Epd epd ) {
		super ( new BorderLayout() );
		
		this.epd = epd;
		this.epdTreeModel = this.epd.getTreeModel();		
		
		directoryTree = new JTree( this.epdTreeModel );
		directoryTree.addTreeSelectionListener( this );
		
		directoryTree.setMinimumSize( new Dimension(200,0));
		leftScrollPane = new JScrollPane( directoryTree );
		
		rightScrollPane = new JScrollPane();
		
//		add Right and left splitpane
		JSplitPane splitter = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT );
		splitter.setLeftComponent( leftScrollPane );
		splitter.setRightComponent( rightScrollPane );
		splitter.setContinuousLayout( true );
		add( splitter, BorderLayout.CENTER );
		
		contentType = Epd.INVALID_FILE;
		contentIndex = -1;
	}
	
	public void refreshEpdView() {
		this.epdTreeModel = this.epd.getTreeModel();
		directoryTree.setModel( this.epdTreeModel );
	}
	
	/**
	 * Sync Epd structure with data in EpdPannel
	 */
	public void syncEpd() {
	
		// The view is assumed to be an EpdContent; null means nothing has been shown yet.
		JComponent comp = (JComponent)rightScrollPane.getViewport().getView();
		if((comp != null) && ((EpdContent)comp).isChanged() ){
				byte[] data = ((EpdContent)comp).getData();
				this.epd.updateFile (contentIndex,data);	
		}
	}

	public void valueChanged( javax.swing.event.TreeSelectionEvent event ) {
		// pick text
		TreePath tp = event.getNewLeadSelectionPath();
		if ( tp == null )
			return;
		StringBuffer pathname = new StringBuffer();
		DefaultMutableTreeNode n;
		// Index 0 is the tree root, which is skipped, so the path starts at its first child and
		// parts are joined with a backslash, as in "DIR\FILE".
		for( int i = 1; i < tp.getPathCount(); i++ ){		// Start counting with 1
			n = (DefaultMutableTreeNode)tp.getPathComponent( i );
			if ( i != 1 )
				pathname.append( '\\' );
			pathname.append( (String)n.getUserObject() );
		}
		
		int index;
		String filename = pathname.toString();
		
		// Directories and other non-file nodes return here and leave the shown content and its
		// index unchanged.
		if ((index = this.epd.getFileIndex( filename )) == -1) /* Not a file */
			return;

		// Edits in the current view are written back before contentIndex moves to the new file, so
		// they go to the file they came from.
		syncEpd();
		
//		replace contents according to given epd data type
		this.contentIndex = index;
		this.contentType = this.epd.getFileType( filename );
		byte[] epdData = this.epd.getFile(this.contentIndex);
		JComponent comp;	
		
		// The file type chooses the viewer; any type without a case, such as PALETTE_FILE and
		// DATABASE_FILE, falls back to the binary view.
		switch ( this.contentType ) {
			case Epd.BINARY_FILE :
				comp = new EpdBinaryContent( epdData );
				break;
			case Epd.TEXT_FILE :
				comp = new EpdTextContent( epdData );
				break;
			case Epd.BMP_FILE :
				comp = new EpdBmpContent( epdData );
				break;
			case Epd.WAV_FILE :
				comp = new EpdWavContent( epdData );
				break;
			case Epd.RAW_FILE :
				// the palette is stored in the matching "ACT" file
				StringBuffer filebuf = new StringBuffer();
				filebuf.append(filename.substring(0, filename.length() - 3));
				filebuf.append("ACT");
				// Without a matching ACT file the raw data is shown as binary.
				if (this.epd.getFileIndex(filebuf.toString()) != -1) {
					byte[] palette = this.epd.getFile(filebuf.toString());
					comp = new EpdRawContent( epdData, palette );
				} else {
					comp = new EpdBinaryContent( epdData );
				}
				break;				
			default	: 
				comp = new EpdBinaryContent( epdData );
				break;
		}

		// Assign new component
		rightScrollPane.setViewportView( comp );
		// The viewport has a new view, so layout is requested again.
		comp.revalidate();
	}
}
