/*
 * The web service stand-in's pages, shown by the app in a WebView (str_url_Add, str_url_Edit,
 * str_url_Login, str_url_Import, str_url_Export) and the shared-colour page (str_url_tweet).
 * Plain HTML forms and lists, made from WebStandIn's state. They speak to the app only by
 * navigating to g-ignition-coop://<state>, by its links or, for the state a page reports when it
 * loads, by location.href in its onload script.
 */
package standin.web;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Routes each request by path and method: for the account pages a GET draws a form, and a POST,
 * whose body WebStandIn.handle has already merged into the query map, carries out the action and
 * on bad input draws the same form again with an error message. Every page reads and changes
 * WebStandIn's static maps and counters, so it is meant to run under the WebStandIn class lock
 * that handle holds. Results reach the app through link, autoLink and auto, which build app-scheme
 * URLs from a state string, the latter two with an onload redirect. A missing parameter reads as
 * an empty string through get, and text goes into HTML through esc and into URLs through enc. The
 * local import page is a fixed script that the app fills by calling its functions. The export
 * page's script reports input and errors as states.
 */
final class WebPages {

	private static final String APP = "g-ignition-coop://";

	private WebPages() {
	}

	static void page(HttpExchange ex, String path, Map<String, String> q) throws IOException {
		boolean post = "POST".equals(ex.getRequestMethod());
		String html;
		switch (path) {
			case "/page/add":
				html = post ? addAccount(q) : addForm(q, "");
				break;
			case "/page/login":
				html = post ? logIn(ex, q) : loginForm(q, "");
				break;
			case "/page/edit":
				html = post ? editAccount(q) : editForm(q, "");
				break;
			case "/page/import":
				html = "local".equals(q.get("mode")) ? LOCAL_IMPORT : importPage(q);
				break;
			case "/page/export":
				html = exportPage(q);
				break;
			case "/color":
				html = colorPage(q);
				break;
			default:
				WebStandIn.send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				return;
		}
		WebStandIn.send(ex, 200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
	}

	// ---- accounts ----

	private static String addForm(Map<String, String> q, String message) {
		return doc("Create account", msg(message)
				+ "<form method=\"post\" action=\"/page/add\">"
				+ field("E-mail", "e_mail", q) + field("Password", "password", null) + field("Nickname", "nickname", q)
				+ "<button>Create</button></form>" + link("close", "Close"));
	}

	private static String addAccount(Map<String, String> q) {
		String mail = get(q, "e_mail").trim();
		if (mail.isEmpty() || get(q, "password").isEmpty() || get(q, "nickname").trim().isEmpty()) {
			return addForm(q, "Enter an e-mail address, a password and a nickname.");
		}
		if (WebStandIn.accounts.containsKey(mail)) {
			return addForm(q, "This e-mail address is already registered.");
		}
		WebStandIn.Account a = new WebStandIn.Account();
		a.mail = mail;
		a.password = get(q, "password");
		a.nickname = get(q, "nickname").trim();
		a.userId = WebStandIn.nextUserId++;
		WebStandIn.accounts.put(mail, a);
		return doc("Create account", "<p>The account " + esc(mail) + " is created. Log in to use it.</p>"
				+ link("close", "Close"));
	}

	private static String loginForm(Map<String, String> q, String message) {
		return doc("Log in", msg(message)
				+ "<form method=\"post\" action=\"/page/login\">"
				+ field("E-mail", "e_mail", q) + field("Password", "password", null)
				+ "<button>Log in</button></form>" + link("close", "Close"));
	}

	/** A correct password gets a new auth key and a session cookie. */
	private static String logIn(HttpExchange ex, Map<String, String> q) {
		WebStandIn.Account a = WebStandIn.accounts.get(get(q, "e_mail").trim());
		if (a == null || !a.password.equals(get(q, "password"))) {
			return loginForm(q, "The e-mail address or the password is wrong.");
		}
		a.authKey = WebStandIn.newToken();
		String sid = WebStandIn.newToken();
		WebStandIn.sessions.put(sid, a.mail);
		ex.getResponseHeaders().add("Set-Cookie", "SID=" + sid + "; Path=/; Secure");
		return doc("Log in", autoLink("login_finish?e_mail=" + enc(a.mail) + "&auth_key=" + enc(a.authKey)
				+ "&user_id=" + a.userId + "&nickname=" + enc(a.nickname), "Logged in as " + esc(a.nickname)));
	}

	private static String editForm(Map<String, String> q, String message) {
		WebStandIn.Account a = WebStandIn.signedIn(get(q, "auth_comp"), get(q, "login_key"));
		if (a == null) {
			return doc("Account", "<p>Log in again to change the account.</p>" + link("close", "Close"));
		}
		return doc("Account", msg(message)
				+ "<form method=\"post\" action=\"/page/edit\">"
				+ hidden("auth_comp", a.mail) + hidden("login_key", a.authKey)
				+ "<p>Nickname<br><input name=\"nickname\" value=\"" + esc(a.nickname) + "\"></p>"
				+ field("New password (blank: unchanged)", "password", null)
				+ "<button>Change</button></form>" + link("close", "Close"));
	}

	private static String editAccount(Map<String, String> q) {
		WebStandIn.Account a = WebStandIn.signedIn(get(q, "auth_comp"), get(q, "login_key"));
		if (a == null || get(q, "nickname").trim().isEmpty()) {
			return editForm(q, "Enter a nickname.");
		}
		a.nickname = get(q, "nickname").trim();
		if (!get(q, "password").isEmpty()) {
			a.password = get(q, "password");
		}
		return doc("Account", autoLink("modify_finish", "The account is changed.") + link("close", "Close"));
	}

	// ---- colour data ----

	/** Cloud import: titles, then a title's data, then one data (import_data_select). */
	private static String importPage(Map<String, String> q) {
		WebStandIn.Account me = WebStandIn.signedIn(get(q, "auth_comp"), get(q, "login_key"));
		String mine = me == null ? "" : me.mail;
		String self = "/page/import?mode=web&monitor_name=" + enc(get(q, "monitor_name"))
				+ "&auth_comp=" + enc(get(q, "auth_comp")) + "&login_key=" + enc(get(q, "login_key"))
				+ "&disp_lang=" + enc(get(q, "disp_lang"));
		StringBuilder h = new StringBuilder();
		if (q.containsKey("color_id")) {
			WebStandIn.ColorEntry c = WebStandIn.colors.get(WebStandIn.intOf(get(q, "color_id")));
			if (c == null || !visible(c, q, mine)) {
				return doc("Import", "<p>This color data is not found.</p><p><a href=\"" + esc(self) + "\">Titles</a></p>");
			}
			return doc("Import", autoLink(dataSelect(c, mine), esc(c.gameTitle) + ": " + esc(c.comment)));
		}
		if (q.containsKey("game_title")) {
			h.append("<p><a href=\"").append(esc(self)).append("\">Titles</a></p><h3>").append(esc(get(q, "game_title"))).append("</h3><ul>");
			for (WebStandIn.ColorEntry c : WebStandIn.colors.values()) {
				if (visible(c, q, mine) && c.gameTitle.equals(get(q, "game_title"))) {
					h.append("<li>").append(link(dataSelect(c, mine), esc(c.comment) + " (" + c.id + ")")).append("</li>");
				}
			}
			return doc("Import", auto("import_game_select") + h + "</ul>");
		}
		String search = get(q, "search");
		Set<String> titles = new LinkedHashSet<>();
		for (WebStandIn.ColorEntry c : WebStandIn.colors.values()) {
			if (visible(c, q, mine) && (c.gameTitle.contains(search) || c.comment.contains(search))) {
				titles.add(c.gameTitle);
			}
		}
		String state = search.isEmpty() ? "import_game_list" : "import_game_search";
		h.append("<form method=\"get\" action=\"/page/import\">");
		for (String k : new String[] {"mode", "monitor_name", "auth_comp", "login_key", "disp_lang"}) {
			h.append(hidden(k, get(q, k)));
		}
		h.append("<input name=\"search\" value=\"").append(esc(search)).append("\"><button>Search</button></form><ul>");
		for (String t : titles) {
			h.append("<li><a href=\"").append(esc(self + "&game_title=" + enc(t))).append("\">").append(esc(t)).append("</a></li>");
		}
		return doc("Import", auto(state) + h + "</ul>" + (titles.isEmpty() ? "<p>No data.</p>" : ""));
	}

	/** Shared data and the user's own data for the monitor model asked. */
	private static boolean visible(WebStandIn.ColorEntry c, Map<String, String> q, String mine) {
		return (get(q, "monitor_name").isEmpty() || c.monitor.equals(get(q, "monitor_name")))
				&& (c.publicFlg == 1 || c.owner.equals(mine));
	}

	private static String dataSelect(WebStandIn.ColorEntry c, String mine) {
		return "import_data_select?color_id=" + c.id + "&game_title=" + enc(c.gameTitle)
				+ "&is_my_data=" + (c.owner.equals(mine) ? 1 : 0) + "&public_flg=" + c.publicFlg;
	}

	/** Local page: the app injects its own rows by calling the functions of the script. */
	private static final String LOCAL_IMPORT = doc("Import", "<div id=\"view\"></div>"
			+ "<form id=\"search\"><input id=\"q\"><button>Search</button></form><script>\n"
			+ "var states=[];function go(s){states.push(s);location.href='" + APP + "'+s;}\n"
			+ "function esc(s){var d=document.createElement('div');d.textContent=s==null?'':String(s);return d.innerHTML;}\n"
			+ "function list(a,f,t){var h='<ul>';for(var i=0;i<a.length;i++)h+='<li><a href=\"#\" data-state=\"'+f(a[i])+'\">'+esc(t(a[i]))+'</a></li>';return h+'</ul>';}\n"
			+ "function titles(a){return list(a,function(o){return 'local_import_game_select?game_title='+encodeURIComponent(o.game_title_name);},function(o){return o.game_title_name;});}\n"
			+ "function data(a){return list(a,function(o){return 'local_import_data_select?id='+o.id;},function(o){return o.game_title_name+' '+o.create_date+' '+o.ul_comment;});}\n"
			+ "function show(h){document.getElementById('view').innerHTML=h;}\n"
			+ "function setGameTitleListData(a){show(titles(a));}function setDownloadListData(a){show(data(a));}\n"
			+ "function setDataListData(o){show(titles(o.game_title_list)+data(o.data_list));}\n"
			+ "function setColorData(o){show('<pre>'+esc(JSON.stringify(o))+'</pre>');}\n"
			+ "function returnPage(){states.pop();go(states.pop()||'import_game_list');}\n"
			+ "document.getElementById('view').onclick=function(e){var s=e.target.getAttribute('data-state');if(s){e.preventDefault();go(s);}};\n"
			+ "document.getElementById('search').onsubmit=function(){go('local_import_search?inputText='+encodeURIComponent(document.getElementById('q').value));return false;};\n"
			+ "window.onload=function(){go('import_game_list');};</script>");

	/** Export form; saving to the cloud asks for a login, which the page knows from the key. */
	private static String exportPage(Map<String, String> q) {
		boolean web = "web".equals(q.get("mode"));
		boolean signedIn = WebStandIn.signedIn(get(q, "auth_comp"), get(q, "login_key")) != null;
		StringBuilder titles = new StringBuilder();
		for (Map.Entry<Integer, String> e : WebStandIn.gameTitles.entrySet()) {
			titles.append("<option data-id=\"").append(e.getKey()).append("\" value=\"").append(esc(e.getValue())).append("\">");
		}
		String error = web && !signedIn ? "Log in to save to the cloud." : "";
		return doc("Export", "<form id=\"form\"><p>Game title<br><input id=\"game_title\" list=\"titles\"></p>"
				+ "<datalist id=\"titles\">" + titles + "</datalist>"
				+ "<p>Comment<br><textarea id=\"comment\"></textarea></p>"
				+ (web ? "<p><label><input id=\"public_flg\" type=\"checkbox\"> Share publicly</label></p>" : "")
				+ "</form><script>\n"
				+ "function go(s){location.href='" + APP + "'+s;}function val(i){return document.getElementById(i).value;}\n"
				+ "function titleId(){var o=document.querySelector('#titles option[value=\"'+val('game_title')+'\"]');return o?o.getAttribute('data-id'):'';}\n"
				+ "document.getElementById('game_title').oninput=function(){go('export_game_title_input?input_exists='+(val('game_title').trim()!=''));};\n"
				+ "function getExportData(){var e='" + error + "';if(!e&&val('game_title').trim()=='')e='Enter a game title.';\n"
				+ "if(e){go('export_error?message='+encodeURIComponent(e));return;}\n"
				+ "var p=document.getElementById('public_flg');go('export?game_title_id='+encodeURIComponent(titleId())+'&game_title='+encodeURIComponent(val('game_title'))\n"
				+ "+'&comment='+encodeURIComponent(val('comment'))+'&public_flg='+(p&&p.checked?1:0));}\n"
				+ "function refreshGameTitle(){location.reload();}\n"
				+ "window.onload=function(){go('export');};</script>");
	}

	/** The shared link's page: public data only. */
	private static String colorPage(Map<String, String> q) {
		WebStandIn.ColorEntry c = WebStandIn.colors.get(WebStandIn.intOf(get(q, "color_id")));
		if (c == null || c.publicFlg != 1) {
			return doc("Color data", "<p>This color data is not shared.</p>");
		}
		return doc("Color data", "<p>" + esc(c.monitor) + ": " + esc(c.gameTitle) + "</p><p>" + esc(c.comment) + "</p>");
	}

	// ---- html ----

	private static String doc(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h2>"
				+ esc(title) + "</h2>" + body + "</body></html>";
	}

	private static String link(String state, String text) {
		return "<p><a href=\"" + esc(APP + state) + "\">" + text + "</a></p>";
	}

	/** A link to the state that the page also goes to when it loads. */
	private static String autoLink(String state, String text) {
		return link(state, text) + auto(state);
	}

	private static String auto(String state) {
		return "<script>window.onload=function(){location.href='" + (APP + state).replace("'", "\\'") + "';};</script>";
	}

	private static String field(String label, String name, Map<String, String> q) {
		return "<p>" + label + "<br><input name=\"" + name + "\"" + (name.equals("password") ? " type=\"password\"" : "")
				+ " value=\"" + (q == null ? "" : esc(get(q, name))) + "\"></p>";
	}

	private static String hidden(String name, String value) {
		return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + esc(value) + "\">";
	}

	private static String msg(String message) {
		return message.isEmpty() ? "" : "<p class=\"error\">" + esc(message) + "</p>";
	}

	private static String get(Map<String, String> q, String key) {
		String v = q.get(key);
		return v == null ? "" : v;
	}

	static String enc(String s) {
		return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
	}

	static String esc(String s) {
		return (s == null ? "" : s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
