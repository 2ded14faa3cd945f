/* The shared resources of the generated web applications (copied into their WRResources folder): the pages' Ajax
 * links. A link within its page that asks for the page's partial (ajax=true) loads it in place of the page's units. */
document.addEventListener('click', function (event) {
	var link = event.target.closest ? event.target.closest('a[href*="ajax=true"]') : null;
	var units = document.getElementById('wrUnits');
	if (link && units) {
		event.preventDefault();
		var request = new XMLHttpRequest();
		request.open('GET', link.href);
		request.onload = function () {
			units.innerHTML = request.responseText;
		};
		request.send();
	}
});
