/*
 * Amia: glue between the pages and the app's bridge (window.adms).
 * The app calls Amia.back() (Back key), Amia.PushNotificationMessage(msg) (push message),
 * Amia.onSChanged(1 top / -1 bottom) (scrolling) and the page's miaOnStart() (page loaded).
 * A page may define miaOnPush(msg) and miaOnScroll(n) to take these events.
 */
var Amia = {
	// 返回: 由程序回退网页历史(无历史时退出或关闭窗口)
	back: function () {
		if (window.adms) {
			adms.back();
		} else {
			history.back();
		}
	},

	// 推送消息 {"badge":n,"title":"..","message":".."} (或文本): 存入消息列表
	PushNotificationMessage: function (msg) {
		var list = Amia.messages();
		list.unshift({ time: new Date().toLocaleString(), msg: msg });
		adms.setItem("amia_messages", JSON.stringify(list.slice(0, 50)));
		if (window.miaOnPush) {
			window.miaOnPush(msg);
		}
	},

	// 滚动到顶部(1)或底部(-1)
	onSChanged: function (n) {
		if (window.miaOnScroll) {
			window.miaOnScroll(n);
		}
	},

	// 收到的推送消息
	messages: function () {
		try {
			return JSON.parse(adms.getItem("amia_messages")) || [];
		} catch (e) {
			return [];
		}
	},

	// 登录信息 dataset.other
	user: function () {
		try {
			return JSON.parse(adms.getSys("_loginparam", "{}"));
		} catch (e) {
			return {};
		}
	},

	// 向服务器提交: path 为服务器上的地址(如 /mia/miaService), fn(json) 接收结果
	seq: 0,
	post: function (path, data, fn) {
		var name = "amia_cb_" + (++Amia.seq);
		window[name] = function (r) {
			delete window[name];
			fn(r);
		};
		adms.miaPost(adms.getHost() + path, data, name);
	},

	$: function (id) {
		return document.getElementById(id);
	},

	show: function (id, text) {
		Amia.$(id).innerHTML = String(text).replace(/&/g, "&amp;").replace(/</g, "&lt;");
	}
};

// 页面没有自己的 miaOnStart 时
function miaOnStart() {
}
