/* Finds the link around a long-pressed image and hands it to the app ('' when there is none).
 * Filled by String.format: 1 the image URL, 2 its file name, both escaped for a JS string. */
(function() {
	var url = '%1$s', name = '%2$s';
	try {
		var imgs = document.getElementsByTagName('img');
		var find = function(match) {
			var i, a;
			for (i = 0; i < imgs.length; i++) {
				if (!match(imgs[i].src || '')) continue;
				for (a = imgs[i].parentNode; a && a.nodeType == 1; a = a.parentNode) {
					if (a.nodeName.toUpperCase() == 'A' && a.href) return a.href;
				}
			}
			return '';
		};
		var href = find(function(src) {
			return src == url;
		}) || find(function(src) {
			return src.split('?')[0].split('#')[0].split('/').pop() == name;
		});
		window.jsi.onGetImgHref(url, href);
	} catch (err) {
		alert('ABBJsErr|100|' + url + '|' + err);
	}
})();
