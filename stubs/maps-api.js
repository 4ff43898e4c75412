// Stand-in for the Google Maps JavaScript API, which can't be reached here. Not Google's code.
// DirectionsStandIn.java serves it at /maps/api/js. It has only what the pages that RestApi writes
// call. It draws each marker's icon and each polyline on a plain canvas, in Web Mercator around the
// map's centre and zoom, with no map tiles; a KmlLayer draws nothing.
(function () {
	var maps = {MapTypeId: {ROADMAP: 'roadmap'}, GeocoderStatus: {OK: 'OK'}};
	window.google = {maps: maps};

	maps.LatLng = function (lat, lng) {
		this.latitude = +lat;
		this.longitude = +lng;
	};
	maps.LatLng.prototype.lat = function () { return this.latitude; };
	maps.LatLng.prototype.lng = function () { return this.longitude; };

	function listeners(target, name) {
		target.listeners = target.listeners || {};
		return target.listeners[name] = target.listeners[name] || [];
	}
	function trigger(target, name, event) {
		listeners(target, name).slice().forEach(function (listener) { listener(event); });
	}
	maps.event = {
		addListener: function (target, name, listener) { listeners(target, name).push(listener); },
		addListenerOnce: function (target, name, listener) {
			var list = listeners(target, name);
			list.push(function once(event) { list.splice(list.indexOf(once), 1); listener(event); });
		},
		addDomListener: function (target, name, listener) { target.addEventListener(name, listener); }
	};

	// Web Mercator pixel of a position in a world 256 * 2^zoom pixels wide.
	function worldPixel(latLng, zoom) {
		var size = 256 * Math.pow(2, zoom), sin = Math.sin(latLng.lat() * Math.PI / 180);
		return [(latLng.lng() + 180) / 360 * size, (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size];
	}

	maps.Map = function (element, options) {
		var map = this;
		map.center = options.center;
		map.zoom = options.zoom;
		map.overlays = [];
		map.element = element;
		map.canvas = document.createElement('canvas');
		map.canvas.style.display = 'block';
		element.innerHTML = '';
		element.appendChild(map.canvas);
		map.canvas.addEventListener('click', function (event) {
			trigger(map, 'click', {latLng: map.fromPixel(event.offsetX, event.offsetY)});
		});
		setInterval(function () { map.draw(); }, 100);
		setTimeout(function () { map.draw(); trigger(map, 'idle'); }, 0);
	};
	maps.Map.prototype.toPixel = function (latLng) {
		var point = worldPixel(latLng, this.zoom), centre = worldPixel(this.center, this.zoom);
		return [point[0] - centre[0] + this.canvas.width / 2, point[1] - centre[1] + this.canvas.height / 2];
	};
	maps.Map.prototype.fromPixel = function (x, y) {
		var size = 256 * Math.pow(2, this.zoom), centre = worldPixel(this.center, this.zoom);
		var worldX = x - this.canvas.width / 2 + centre[0], worldY = y - this.canvas.height / 2 + centre[1];
		return new maps.LatLng(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY / size))) * 180 / Math.PI, worldX / size * 360 - 180);
	};
	maps.Map.prototype.draw = function () {
		var context = this.canvas.getContext('2d'), map = this;
		this.canvas.width = this.element.clientWidth;
		this.canvas.height = this.element.clientHeight;
		context.fillStyle = '#e5e3df';
		context.fillRect(0, 0, this.canvas.width, this.canvas.height);
		this.overlays.forEach(function (overlay) { overlay.draw(context, map); });
	};

	maps.Polyline = function (options) {
		this.options = options;
		this.path = options.path.slice();
		options.map.overlays.push(this);
	};
	maps.Polyline.prototype.getPath = function () { return this.path; };
	maps.Polyline.prototype.draw = function (context, map) {
		context.globalAlpha = Math.min(1, this.options.strokeOpacity);
		context.strokeStyle = this.options.strokeColor;
		context.lineWidth = this.options.strokeWeight;
		context.beginPath();
		this.path.forEach(function (latLng) { context.lineTo.apply(context, map.toPixel(latLng)); });
		context.stroke();
		context.globalAlpha = 1;
	};

	maps.Marker = function (options) {
		this.position = options.position;
		this.icon = new Image();
		this.icon.src = options.icon;
		options.map.overlays.push(this);
	};
	maps.Marker.prototype.setPosition = function (latLng) { this.position = latLng; };
	maps.Marker.prototype.draw = function (context, map) {
		var pixel = map.toPixel(this.position);
		if (this.icon.complete && this.icon.naturalWidth) {
			context.drawImage(this.icon, pixel[0] - this.icon.width / 2, pixel[1] - this.icon.height / 2);
		}
	};

	// Answers a position with its own coordinates as the address.
	maps.Geocoder = function () {};
	maps.Geocoder.prototype.geocode = function (request, callback) {
		var latLng = request.latLng;
		setTimeout(function () {
			callback([{geometry: {location: latLng}, formatted_address: latLng.lat().toFixed(5) + ', ' + latLng.lng().toFixed(5)}], 'OK');
		}, 0);
	};

	maps.InfoWindow = function (options) { this.options = options; };
	maps.InfoWindow.prototype.open = function (map) { map.overlays.push(this); };
	maps.InfoWindow.prototype.draw = function (context, map) {
		var pixel = map.toPixel(this.options.position), width = context.measureText(this.options.content).width + 12;
		context.fillStyle = '#fff';
		context.fillRect(pixel[0] - width / 2, pixel[1] - 30, width, 22);
		context.fillStyle = '#000';
		context.fillText(this.options.content, pixel[0] - width / 2 + 6, pixel[1] - 15);
	};

	maps.KmlLayer = function (url) { this.url = url; };
	maps.KmlLayer.prototype.setMap = function (map) { this.map = map; };

	maps.geometry = {spherical: {computeDistanceBetween: function (from, to) {
		var toRadians = Math.PI / 180, dLat = (to.lat() - from.lat()) * toRadians, dLng = (to.lng() - from.lng()) * toRadians;
		var h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(from.lat() * toRadians) * Math.cos(to.lat() * toRadians) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6378137 * Math.asin(Math.sqrt(h));
	}}};
})();
