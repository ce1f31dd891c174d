package mellevex.layout.cache;

import mellevex.layout.LayoutRoot;

/***********************************************************************
 * BuiltinLayoutCacheElement is an element of the layout cache
 * corresponding to the builtin layout. It is reloaded whenever the
 * mellevex/layout/defaults/default_*.xml file changes on disk.
 ***********************************************************************/
public class BuiltinLayoutCacheElement extends LayoutCacheElement {

	public BuiltinLayoutCacheElement(String layout_type) {
		super(layout_type);
	}

	public String getFileName() {
		return LayoutCache.getBuiltinXmlFileName(m_layoutType);
	}

	public LayoutRoot getContent() throws Exception {
		if (!isUpToDate()) {
			update();
		}
		return content;
	}
}
