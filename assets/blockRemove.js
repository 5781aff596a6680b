/* Removes or hides the page elements that point to blocked hosts, then reports the hosts found.
 * Filled by String.format: 1 remove (true) or hide (false), 2 hosts, 3 one selector group per host,
 * 4 also hide links that lead to a blocked host through another address. */
(function() {
	try {
		var remove = %1$s, hosts = [%2$s], selectors = [%3$s], suppress = %4$s;
		var found = [], i, j, k, nodes, e, href;
		var drop = function(e) {
			if (remove) {
				if (e.parentNode) e.parentNode.removeChild(e);
			} else {
				e.style.display = 'none';
			}
		};
		for (i = 0; i < hosts.length; i++) {
			nodes = document.querySelectorAll(selectors[i]);
			if (nodes.length > 0) found.push(hosts[i]);
			for (j = 0; j < nodes.length; j++) drop(nodes[j]);
		}
		if (suppress) {
			nodes = document.getElementsByTagName('a');
			for (j = nodes.length - 1; j >= 0; j--) {
				e = nodes[j];
				try {
					href = decodeURIComponent(e.getAttribute('href') || '');
				} catch (x) {
					href = '';
				}
				for (k = 0; k < hosts.length; k++) {
					if (href.indexOf(hosts[k]) >= 0) {
						if (found.indexOf(hosts[k]) < 0) found.push(hosts[k]);
						drop(e);
						break;
					}
				}
			}
		}
		window.jsi.getRemoveHosts(found);
	} catch (err) {
		alert('ABBJsErr|000|' + err);
	}
})();
