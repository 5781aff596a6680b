/* Walks a Netscape bookmark file: H3 starts a folder whose DL follows it (beside it, or beside its DT),
 * or sits inside the DD that follows them with the folder's description.
 * A is a bookmark. Ends with jsi.onEnd(), or jsi.onErr(message) when the file cannot be read. */
(function() {
	var jsi = window.jsi;
	var done = [];
	var folderList = function(h3) {
		var n = h3.nextElementSibling;
		if (!n && h3.parentNode.nodeName.toUpperCase() == 'DT') n = h3.parentNode.nextElementSibling;
		if (n && n.nodeName.toUpperCase() == 'DD') n = n.getElementsByTagName('DL')[0];
		return n && n.nodeName.toUpperCase() == 'DL' ? n : null;
	};
	var walk = function(node) {
		var c, tag, dl;
		for (c = node.firstElementChild; c; c = c.nextElementSibling) {
			tag = c.nodeName.toUpperCase();
			if (tag == 'H3') {
				dl = folderList(c);
				jsi.onFolderStart(c.getAttribute('ADD_DATE') || '', c.textContent);
				if (dl) {
					done.push(dl);
					walk(dl);
				}
				jsi.onFolderEnd();
			} else if (tag == 'A') {
				if (c.hasAttribute('HREF')) jsi.onBookmark(c.getAttribute('HREF'), c.getAttribute('LAST_VISIT') || '', c.textContent);
			} else if (done.indexOf(c) < 0) {
				walk(c);
			}
		}
	};
	try {
		if (document.getElementsByTagName('DL').length == 0) {
			jsi.onErr('no bookmark list in the file');
			return;
		}
		walk(document.documentElement);
	} catch (err) {
		jsi.onErr('' + err);
		return;
	}
	jsi.onEnd();
})();
