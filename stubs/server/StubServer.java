/*
 * Stands for the app's JSON backend (the host jiji-server.example, which can't be had here):
 * a small in-memory server on 127.0.0.1 serving the endpoints the app calls.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * In-memory backend. Every answer is the envelope {code, error, result}: code 1 is success, a
 * refusal is code 0 with an error text. Callers are known by their auth_token (query or body).
 * Lists answer pages of PAGE rows; "stamp" is the offset of the next page.
 */
public class StubServer implements HttpHandler
{
	/** Radius of the nearby lists in metres. */
	public static final double NEARBY = 2500;
	/** Threads posted within this many metres of a place belong to it. */
	public static final double PLACE_RADIUS = 1000;
	/** Rows in one page of a list. */
	public static final int PAGE = 20;
	/** Members a place added by a person needs before it opens. */
	public static final int NEEDED = 10;
	/** Path of the user agreement page. */
	public static final String AGREEMENT = "/person/agreement.json";

	/** PKCS#8 private half of the project's key pair; util.misc.Rsa holds the public half. */
	static final String PRIVATE_KEY = ""
		+ "MIICdgIBADANBgkqhkiG9w0BAQEFAASCAmAwggJcAgEAAoGBALlA3zDdF+mzyR5FF30AwElrEB+xYMFcdHKkgQZyaN5cAItO"
		+ "g7fDd+J2vVaZFSuO+fzWaKPS7aEEqijcnVeQZzT8ifJKllFzEfVLl+XXdOkwkDyD8ePLps74kgbxkpa/rXmEep6vhuM9lsjv"
		+ "rrh966yRpbC4+TXh8tffyl16CliNAgMBAAECgYAyvIakHll3QysY5DlbngIL2Yuv8meabZTi9RT1TA5WoAHyJU3D3YAPARA4"
		+ "EHMQ2/axfZNpEtLMH7fuuwVIvx7Ul0rEDhQM1HnGW5BV4N/wv2kbV98zmIDHEL3Er+mT3Xqt5YJskjI1dZOU6tD5tzrrGwpP"
		+ "S2uvqxAmdmIlMb9xQQJBAPGnhQBOIUQuNbN6OjA3V2HMANnD9tOrsUMiKsrp1KohIJptAcpYV2KOpxt0cQJjreUyvSQFbrRA"
		+ "6oPOOrQLAfECQQDEQDaJw3J7jpMIbJuefF+R1rFCrpULM53Sk/A1dcW8DoRbBd37JkAYddj4RVblw7jQ2wkQsfRorHFd2+E5"
		+ "UORdAkEAw3iSKREJ77DBV5CDCQV69WyjM4NEYSv8kyVMIB7NG2D4knGihR64cMybd6XU0+31d/R28nBCgCQSjtN+wKw2wQJA"
		+ "X/GkuCU9SvqhF3VBf3H+pyX280q2wwsxFUoOHZS+XvoZ6wYrSCWjIFI9COOdYCcXq8Pp4qedfa8QnXpp2cOaYQJAZ5LKIIlt"
		+ "mrBDs8Kop8x4hpzQbiiRX3raozrevbcXFDfsf7YGa2sXGLQBktayAyvY30dr0NXIKEkrwUL55XGpww==";

	static final String[] SOURCES = { "weixin_chat", "weixin_moment", "weibo", "renren", "qq_chat", "qzone", "sms" };

	/** A person, made by anonymous.json. */
	public static class Person
	{
		public int id;
		public String deviceToken;
		public String authToken;
		public int push = 0x3f;
		public int locationId;
		public double lat, lng;
		public String avatar = "";
	}

	/** A thread (a "jiji"). karma is karmaUp - karmaDown; votes maps person id to 1 up / 2 down. */
	public static class Jiji
	{
		public int id;
		public Person author;
		public String content;
		public double lat, lng;
		public int showPoi;
		public long createdAt;
		public int karmaUp, karmaDown, postCount, floors;
		public boolean deleted;
		public String encLat, encLng;
		public final Map<Integer, Integer> votes = new HashMap<>();

		public int karma()
		{
			return karmaUp - karmaDown;
		}
	}

	/** A comment on a thread. */
	public static class Post
	{
		public int id;
		public Jiji jiji;
		public Person author;
		public String content;
		public int floor;
		public long createdAt;
		public int karmaUp, karmaDown;
		public boolean deleted;
		public final Map<Integer, Integer> votes = new HashMap<>();

		public int karma()
		{
			return karmaUp - karmaDown;
		}
	}

	/** A notice to person about its thread (type "thread") or its post (type "post"). */
	public static class Notice
	{
		public int id;
		public Person person;
		public String type;
		public Jiji jiji;
		public Post post;
		public int upDiff, downDiff, postDiff;
		public boolean readed;
		public long updatedAt;
		long seq;
	}

	/** A school (category 1) or company (category 2); closed while it has fewer members than needed. */
	public static class Place
	{
		public int id;
		public String title;
		public int category;
		public double lat, lng;
		public int needed;
	}

	/** A share (kind = type, source) from share/callback.json, or a report (kind "thread"/"post", source = reason). */
	public static class Event
	{
		public Person person;
		public String kind, source;
		public int objectId;
	}

	/** Answered by app/version.json. */
	public volatile String version = "1.0";
	public volatile String versionUrl = "";

	final List<Person> mPersons = new ArrayList<>();
	final Map<String, Person> mTokens = new HashMap<>();
	final List<Jiji> mThreads = new ArrayList<>();
	final List<Post> mPosts = new ArrayList<>();
	final List<Notice> mNotices = new ArrayList<>();
	final List<Place> mPlaces = new ArrayList<>();
	final List<Event> mShares = new ArrayList<>();
	final List<Event> mReports = new ArrayList<>();
	final List<byte[]> mImages = new ArrayList<>();
	long mSeq;
	HttpServer mServer;
	final PrivateKey mKey;

	StubServer() throws IOException
	{
		try
		{
			mKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY)));
		}
		catch (Exception e)
		{
			throw new IOException(e);
		}
		loadPlaces();
	}

	/**
	 * Starts a server on 127.0.0.1 at port (0 = any free one) and prints its address.
	 */
	public static StubServer start(int port) throws IOException
	{
		StubServer s = new StubServer();
		s.mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		s.mServer.createContext("/", s);
		ExecutorService executor = Executors.newFixedThreadPool(4, r -> {
			java.lang.Thread t = new java.lang.Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		});
		s.mServer.setExecutor(executor);
		s.mServer.start();
		System.out.println("listening on " + s.url());
		return s;
	}

	public static void main(String[] args) throws IOException
	{
		start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
	}

	public int getPort()
	{
		return mServer.getAddress().getPort();
	}

	public String url()
	{
		return "http://127.0.0.1:" + getPort();
	}

	public synchronized List<Person> persons()
	{
		return new ArrayList<>(mPersons);
	}

	/** All threads, deleted ones included (see Jiji.deleted), oldest first. */
	public synchronized List<Jiji> threads()
	{
		return new ArrayList<>(mThreads);
	}

	public synchronized List<Post> posts()
	{
		return new ArrayList<>(mPosts);
	}

	/** Notices of one person, newest first. */
	public synchronized List<Notice> notices(int personId)
	{
		return filter(mNotices, n -> n.person.id == personId, Comparator.comparingLong((Notice n) -> -n.seq));
	}

	public synchronized List<Place> places()
	{
		return new ArrayList<>(mPlaces);
	}

	public synchronized List<Event> shares()
	{
		return new ArrayList<>(mShares);
	}

	public synchronized List<Event> reports()
	{
		return new ArrayList<>(mReports);
	}

	/** Karma of a person: the sum over its live threads. */
	public synchronized int karma(Person p)
	{
		int k = 0;
		for (Jiji t : mThreads)
			if (t.author == p && !t.deleted)
				k += t.karma();
		return k;
	}

	/** A refusal: answered as code 0 with this text. */
	static class Refusal extends RuntimeException
	{
		Refusal(String error)
		{
			super(error);
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException
	{
		try
		{
			String path = ex.getRequestURI().getRawPath();
			Map<String, String> p = new HashMap<>();
			Map<String, byte[]> files = new HashMap<>();
			String query = ex.getRequestURI().getRawQuery();
			// The request line is read one char per byte, so raw UTF-8 in a query decodes like %XX.
			if (query != null)
				parseForm(query, p);
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/form-data"))
				parseMultipart(body, type, p, files);
			else if (body.length > 0)
				parseForm(new String(body, StandardCharsets.ISO_8859_1), p);

			if (path.startsWith("/image/file/"))
			{
				byte[] img = image(path);
				if (img == null)
					send(ex, 404, "text/plain", new byte[0]);
				else
					send(ex, 200, img.length > 1 && img[0] == (byte) 0x89 ? "image/png" : "image/jpeg", img);
				return;
			}
			if (path.equals("/person/karma.json") || path.equals(AGREEMENT))
			{
				send(ex, 200, "text/html; charset=utf-8", html(path, p).getBytes(StandardCharsets.UTF_8));
				return;
			}
			Map<String, Object> answer;
			try
			{
				synchronized (this)
				{
					answer = map("code", 1, "error", "", "result", api(path, p, files));
				}
			}
			catch (Refusal r)
			{
				answer = map("code", 0, "error", r.getMessage(), "result", map());
			}
			if (answer.get("result") == null)
			{
				send(ex, 404, "text/plain", new byte[0]);
				return;
			}
			send(ex, 200, "application/json; charset=utf-8", json(answer, new StringBuilder()).toString().getBytes(StandardCharsets.UTF_8));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * The result of one call, or null for a path the app doesn't call.
	 */
	Object api(String path, Map<String, String> p, Map<String, byte[]> files)
	{
		switch (path)
		{
		case "/auth/anonymous.json":
		{
			Person me = new Person();
			me.id = mPersons.size() + 1;
			me.deviceToken = token();
			me.authToken = token();
			mPersons.add(me);
			mTokens.put(me.authToken, me);
			return map("person_id", me.id, "device_token", me.deviceToken, "auth_token", me.authToken);
		}
		case "/auth/login.json":
		{
			Person me = null;
			for (Person o : mPersons)
				if (o.deviceToken.equals(p.get("device_token")))
					me = o;
			if (me == null)
				throw new Refusal("设备未注册");
			locate(me, p);
			me.authToken = token();
			mTokens.put(me.authToken, me);
			return map("auth_token", me.authToken, "person", map("person_id", me.id, "location_id", me.locationId));
		}
		case "/share/text.json":
			return map("text", slogans());
		case "/app/version.json":
			return map("version", version, "url", versionUrl);
		}

		Person me = mTokens.get(p.getOrDefault("auth_token", ""));
		if (me == null)
			throw new Refusal("请先登录");
		locate(me, p);
		Comparator<Jiji> newest = Comparator.comparingInt((Jiji t) -> -t.id);
		Comparator<Jiji> hottest = Comparator.comparingInt((Jiji t) -> -t.karma()).thenComparing(newest);

		switch (path)
		{
		case "/thread/listNearbyNewest.json":
		case "/thread/listNearbyHottest.json":
		{
			double lat = coordinate(p, "lat"), lng = coordinate(p, "lng");
			return page(filter(mThreads, t -> !t.deleted && distance(t.lat, t.lng, lat, lng) <= NEARBY,
					path.contains("Newest") ? newest : hottest), p, t -> row(t, me), null);
		}
		case "/thread/listNewest.json":
			return page(filter(mThreads, t -> !t.deleted, newest), p, t -> row(t, me), null);
		case "/thread/listHottest.json":
			return page(filter(mThreads, t -> !t.deleted, hottest), p, t -> row(t, me), null);
		case "/thread/listMeRecently.json":
			return page(filter(mThreads, t -> !t.deleted && t.author == me, newest), p, t -> row(t, me), null);
		case "/thread/listMeHottest.json":
			return page(filter(mThreads, t -> !t.deleted && t.author == me, hottest), p, t -> row(t, me), null);
		case "/thread/listRecommendations.json":
		case "/thread/listRecommendationNewest.json":
		case "/thread/listLocationNewest.json":
		case "/thread/listRecommendationHottest.json":
		case "/thread/listLocationHottest.json":
		{
			Place pl = place(number(p, path.contains("Location") ? "location_id" : "place_id"));
			int members = members(pl);
			boolean closed = members < pl.needed;
			List<Jiji> rows = filter(mThreads, t -> !closed && !t.deleted && distance(t.lat, t.lng, pl.lat, pl.lng) <= PLACE_RADIUS,
					path.contains("Hottest") ? hottest : newest);
			return page(rows, p, t -> row(t, me), map("location", map("id", pl.id, "title", pl.title, "category", pl.category,
					"closed", closed ? 1 : 0), "quota", Math.max(0, pl.needed - members), "count", pl.needed));
		}
		case "/thread/read.json":
		{
			Jiji t = jiji(number(p, "thread_id"));
			List<Post> rows = filter(mPosts, o -> o.jiji == t && !o.deleted, Comparator.comparingInt((Post o) -> o.floor));
			return page(rows, p, o -> row(o, me), map("thread", row(t, me)));
		}
		case "/thread/create.json":
		{
			Jiji t = new Jiji();
			t.id = mThreads.size() + 1;
			t.author = me;
			t.content = text(p, "content");
			t.lat = coordinate(p, "lat");
			t.lng = coordinate(p, "lng");
			t.showPoi = "0".equals(p.get("show_poi")) ? 0 : 1;
			t.createdAt = System.currentTimeMillis() / 1000;
			t.encLat = encrypt(t.lat);
			t.encLng = encrypt(t.lng);
			mThreads.add(t);
			return map("thread", row(t, me));
		}
		case "/thread/delete.json":
		{
			Jiji t = jiji(number(p, "thread_id"));
			if (t.author != me)
				throw new Refusal("只能删除自己的叽叽");
			t.deleted = true;
			return map();
		}
		case "/thread/report.json":
			return report(me, "thread", jiji(number(p, "thread_id")).id, p);
		case "/thread/karmaUp.json":
		case "/thread/karmaDown.json":
		{
			Jiji t = jiji(number(p, "thread_id"));
			boolean up = vote(t.votes, me, path);
			if (up)
				t.karmaUp++;
			else
				t.karmaDown++;
			notice(t.author, me, t, null, up ? 1 : 0, up ? 0 : 1, 0);
			return map("thread", row(t, me));
		}
		case "/post/create.json":
		{
			Jiji t = jiji(number(p, "thread_id"));
			Post o = new Post();
			o.content = text(p, "content");
			o.id = mPosts.size() + 1;
			o.jiji = t;
			o.author = me;
			o.floor = ++t.floors;
			o.createdAt = System.currentTimeMillis() / 1000;
			t.postCount++;
			mPosts.add(o);
			notice(t.author, me, t, null, 0, 0, 1);
			return map("post", row(o, me));
		}
		case "/post/karmaUp.json":
		case "/post/karmaDown.json":
		{
			Post o = post(number(p, "post_id"));
			boolean up = vote(o.votes, me, path);
			if (up)
				o.karmaUp++;
			else
				o.karmaDown++;
			notice(o.author, me, o.jiji, o, up ? 1 : 0, up ? 0 : 1, 0);
			return map("post", row(o, me));
		}
		case "/post/delete.json":
		{
			Post o = post(number(p, "post_id"));
			if (o.author != me)
				throw new Refusal("只能删除自己的评论");
			o.deleted = true;
			o.jiji.postCount--;
			return map();
		}
		case "/post/report.json":
			return report(me, "post", post(number(p, "post_id")).id, p);
		case "/notification/list.json":
			return page(notices(me.id), p, n -> row(n), null);
		case "/notification/read.json":
		{
			int id = number(p, "id");
			for (Notice n : mNotices)
				if (n.id == id && n.person == me)
				{
					n.readed = true;
					return map();
				}
			throw new Refusal("没有这条消息");
		}
		case "/notification/readAll.json":
			for (Notice n : mNotices)
				if (n.person == me)
					n.readed = true;
			return map();
		case "/notification/clear.json":
			mNotices.removeIf(n -> n.person == me);
			return map();
		case "/notification/message_no.json":
		{
			int unread = 0;
			Map<String, Object> latest = map("title", "");
			for (Notice n : notices(me.id))
				if (!n.readed && unread++ == 0)
					latest = map("title", row(n).get("title"));
			// "message" is the newest unread notice, whose title MoreActivity shows as its tip.
			return map("notification", unread, "message", latest);
		}
		case "/person/info.json":
			return map("person_id", me.id, "push", me.push, "karma", karma(me), "location_id", me.locationId);
		case "/person/togglePush.json":
			me.push ^= number(p, "flag") & 0x3f;
			return map("push", me.push);
		case "/person/setLocation.json":
			me.locationId = place(number(p, "location_id")).id;
			return map("location_id", me.locationId);
		case "/place/recommendationList.json":
			return page(filter(mPlaces, pl -> true, Comparator.comparingInt((Place pl) -> -members(pl))), p, pl -> row(pl), null);
		case "/place/defaultSuggest.json":
		case "/place/defaultVoyeurSuggest.json":
		case "/place/user.json":
		case "/place/suggest.json":
		{
			int category = p.containsKey("category") ? number(p, "category") : 0;
			String query = p.getOrDefault("query", "");
			double lat = p.containsKey("lat") ? coordinate(p, "lat") : me.lat, lng = p.containsKey("lng") ? coordinate(p, "lng") : me.lng;
			List<Place> rows = filter(mPlaces, pl -> (category == 0 || pl.category == category) && pl.title.contains(query),
					Comparator.comparingDouble((Place pl) -> distance(pl.lat, pl.lng, lat, lng)));
			int schools = 0;
			for (Place pl : mPlaces)
				if (pl.category == 1)
					schools++;
			return page(rows, p, pl -> row(pl), map("school_count", schools, "company_count", mPlaces.size() - schools));
		}
		case "/place/createUserLocation.json":
		case "/place/create.json":
		{
			String title = text(p, "title");
			int category = number(p, "category");
			Place pl = null;
			for (Place o : mPlaces)
				if (o.title.equals(title) && o.category == category)
					pl = o;
			if (pl == null)
			{
				pl = new Place();
				pl.id = mPlaces.size() + 1;
				pl.title = title;
				pl.category = category;
				pl.lat = me.lat;
				pl.lng = me.lng;
				pl.needed = NEEDED;
				mPlaces.add(pl);
			}
			if (path.equals("/place/createUserLocation.json"))
				me.locationId = pl.id;
			return map("location", map("location_id", pl.id, "title", pl.title, "category", pl.category));
		}
		case "/share/callback.json":
		{
			Event r = new Event();
			r.person = me;
			r.source = p.getOrDefault("source", "");
			r.kind = p.getOrDefault("type", "");
			r.objectId = p.containsKey("object_id") ? number(p, "object_id") : 0;
			mShares.add(r);
			return map();
		}
		case "/image/upload.json":
		case "/image/uploadFullAvatar.json":
		{
			byte[] img = files.get("ufile");
			if (img == null || img.length == 0)
				throw new Refusal("没有图片");
			mImages.add(img);
			String url = url() + "/image/file/" + mImages.size();
			if (path.equals("/image/uploadFullAvatar.json"))
				me.avatar = url;
			return map("url", url);
		}
		}
		return null;
	}

	/**
	 * One page of rows from the offset in "stamp"; the answer's stamp is the next page's offset.
	 */
	<T> Map<String, Object> page(List<T> rows, Map<String, String> p, Function<T, Object> row, Object additional)
	{
		int from = p.containsKey("stamp") ? Math.max(0, number(p, "stamp")) : 0;
		int to = Math.min(rows.size(), from + PAGE);
		List<Object> list = new ArrayList<>();
		for (int i = from; i < to; i++)
			list.add(row.apply(rows.get(i)));
		Map<String, Object> result = map("list", list, "more", to < rows.size() ? 1 : 0, "stamp", Math.max(from, to));
		if (additional != null)
			result.put("additional", additional);
		return result;
	}

	Map<String, Object> row(Jiji t, Person me)
	{
		return map("id", t.id, "content", t.content, "created_at", t.createdAt, "post_count", t.postCount, "karma", t.karma(),
				"karma_up", t.karmaUp, "karma_down", t.karmaDown, "karma_status", t.votes.getOrDefault(me.id, 3),
				"created_by_me", t.author == me ? 1 : 0, "show_poi", t.showPoi, "poi", poi(t));
	}

	Map<String, Object> row(Post o, Person me)
	{
		return map("id", o.id, "content", o.content, "created_at", o.createdAt, "floor", o.floor, "karma", o.karma(),
				"karma_status", o.votes.getOrDefault(me.id, 3), "created_by_me", o.author == me ? 1 : 0, "avatar", o.author.avatar);
	}

	Map<String, Object> row(Notice n)
	{
		Map<String, Object> diffs = map("karma_up_diff", n.upDiff, "karma_down_diff", n.downDiff, "post_count_diff", n.postDiff);
		Map<String, Object> thread = map("id", n.jiji.id, "poi", poi(n.jiji));
		Map<String, Object> data = map("thread", thread);
		if (n.post == null)
			thread.putAll(diffs);
		else
		{
			Map<String, Object> post = map("id", n.post.id, "content", n.post.content);
			post.putAll(diffs);
			data.put("post", post);
		}
		String excerpt = (n.post == null ? n.jiji.content : n.post.content);
		if (excerpt.length() > 15)
			excerpt = excerpt.substring(0, 15) + "…";
		return map("id", n.id, "type", n.type, "title", (n.post == null ? "你的叽叽「" : "你的评论「") + excerpt + "」有新动态",
				"readed", n.readed ? 1 : 0, "created_at", n.updatedAt, "data", data);
	}

	Map<String, Object> row(Place pl)
	{
		return map("id", pl.id, "title", pl.title, "category", pl.category, "closed", members(pl) < pl.needed ? 1 : 0);
	}

	Map<String, Object> poi(Jiji t)
	{
		return map("lat", t.encLat, "lng", t.encLng);
	}

	/**
	 * Adds the counts to the owner's unread notice about that thread or post, or starts one.
	 * A person's own actions make no notice.
	 */
	void notice(Person owner, Person actor, Jiji t, Post o, int up, int down, int posts)
	{
		if (owner == actor)
			return;
		Notice n = null;
		for (Notice m : mNotices)
			if (m.person == owner && !m.readed && m.jiji == t && m.post == o)
				n = m;
		if (n == null)
		{
			n = new Notice();
			n.id = mNotices.isEmpty() ? 1 : mNotices.get(mNotices.size() - 1).id + 1;
			n.person = owner;
			n.type = o == null ? "thread" : "post";
			n.jiji = t;
			n.post = o;
			mNotices.add(n);
		}
		n.upDiff += up;
		n.downDiff += down;
		n.postDiff += posts;
		n.updatedAt = System.currentTimeMillis() / 1000;
		n.seq = ++mSeq;
	}

	/** Records the vote of me; true for up. Refuses a second vote. */
	static boolean vote(Map<Integer, Integer> votes, Person me, String path)
	{
		if (votes.containsKey(me.id))
			throw new Refusal("你已经投过票了");
		boolean up = path.endsWith("karmaUp.json");
		votes.put(me.id, up ? 1 : 2);
		return up;
	}

	Map<String, Object> report(Person me, String kind, int id, Map<String, String> p)
	{
		Event r = new Event();
		r.person = me;
		r.kind = kind;
		r.objectId = id;
		r.source = p.getOrDefault("reason", "");
		mReports.add(r);
		return map();
	}

	Jiji jiji(int id)
	{
		for (Jiji t : mThreads)
			if (t.id == id && !t.deleted)
				return t;
		throw new Refusal("该叽叽已被删除");
	}

	Post post(int id)
	{
		for (Post o : mPosts)
			if (o.id == id && !o.deleted && !o.jiji.deleted)
				return o;
		throw new Refusal("该评论已被删除");
	}

	Place place(int id)
	{
		for (Place pl : mPlaces)
			if (pl.id == id)
				return pl;
		throw new Refusal("没有这个地点");
	}

	int members(Place pl)
	{
		int n = 0;
		for (Person o : mPersons)
			if (o.locationId == pl.id)
				n++;
		return n;
	}

	/** The share texts tree: text.<type>.<source>.{title, titleUrl, content, imgUrl}. */
	static Map<String, Object> slogans()
	{
		String app = "http://app.example/download?f={from}";
		String thread = "http://app.example/thread/{thread_id}?f={from}";
		// The app fills only {name} and {num} into an invite, so its link carries no {from}.
		String invite = "http://app.example/download";
		String[][] types = {
			{ "app", "叽叽-附近2500米的匿名爆料", "这个应用好生猛！叽叽-附近2500米的匿名爆料！", app },
			{ "thread", "#附近2500米的匿名爆料#", "{content}", thread },
			{ "invite", "叽叽", "刚刚发现一个惊人的app，叽叽-附近2500米的匿名爆料，快来一起玩吧！", app },
			{ "invite_me_school", "叽叽", "{name}的同学们，我们学校还差{num}人就能开启叽叽的匿名爆料了，快来吧！", invite },
			{ "invite_other_school", "叽叽", "{name}的同学们，我想看你们学校的爆料，还差{num}人就能开启，快来叽叽吧！", invite },
			{ "invite_me_company", "叽叽", "{name}的小伙伴，咱们公司还差{num}人就能开启叽叽的匿名爆料了，快来吧！", invite },
			{ "invite_other_company", "叽叽", "{name}的小伙伴，我想看你们公司的爆料，还差{num}人就能开启，快来叽叽吧！", invite } };
		Map<String, Object> text = map();
		for (String[] t : types)
		{
			Map<String, Object> bySource = map();
			for (String s : SOURCES)
			{
				// Weibo, Renren and SMS show no link card, so the link goes into the text.
				boolean inline = s.equals("weibo") || s.equals("renren") || s.equals("sms");
				bySource.put(s, map("title", t[1], "titleUrl", t[3], "content", inline ? t[2] + " " + t[3] : t[2], "imgUrl", ""));
			}
			text.put(t[0], bySource);
		}
		return text;
	}

	String html(String path, Map<String, String> p)
	{
		String body;
		if (path.equals(AGREEMENT))
			body = "<h3>叽叽用户协议</h3><p>叽叽是匿名的附近爆料社区。发布的内容须遵守法律法规，不得发布辱骂、色情、广告或侵犯他人隐私的内容。"
					+ "被多次举报的内容可能被删除。你的位置只用于显示附近2500米的内容，不会公开你的身份。</p>";
		else
		{
			Person me;
			int karma;
			synchronized (this)
			{
				me = mTokens.get(p.getOrDefault("auth_token", ""));
				karma = me == null ? 0 : karma(me);
			}
			body = "<h3>叽分说明</h3>" + (me == null ? "" : "<p>我的叽分：" + karma + "</p>")
					+ "<p>叽分是你发的叽叽得到的评分之和：每被顶一次加1分，每被踩一次减1分。删除的叽叽不计分。</p>";
		}
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>叽叽</title></head><body>" + body + "</body></html>";
	}

	synchronized byte[] image(String path)
	{
		Matcher m = Pattern.compile("/image/file/(\\d+)").matcher(path);
		if (!m.lookingAt())
			return null;
		int i = Integer.parseInt(m.group(1));
		return i >= 1 && i <= mImages.size() ? mImages.get(i - 1) : null;
	}

	/** Reads stubs/server/places.txt: category, lat, lng, members needed, title (tab separated). */
	void loadPlaces() throws IOException
	{
		try (InputStream in = StubServer.class.getResourceAsStream("/server/places.txt"))
		{
			if (in == null)
				throw new IOException("/server/places.txt is not on the class path");
			for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n"))
			{
				String[] f = line.trim().split("\t");
				if (f.length < 5 || f[0].startsWith("#"))
					continue;
				Place pl = new Place();
				pl.id = mPlaces.size() + 1;
				pl.category = Integer.parseInt(f[0]);
				pl.lat = Double.parseDouble(f[1]);
				pl.lng = Double.parseDouble(f[2]);
				pl.needed = Integer.parseInt(f[3]);
				pl.title = f[4];
				mPlaces.add(pl);
			}
		}
	}

	String encrypt(double v)
	{
		try
		{
			Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			c.init(Cipher.ENCRYPT_MODE, mKey);
			return Base64.getEncoder().encodeToString(c.doFinal(Double.toString(v).getBytes(StandardCharsets.UTF_8)));
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** The last lat/lng a person sent. */
	static void locate(Person me, Map<String, String> p)
	{
		try
		{
			double lat = Double.parseDouble(p.get("lat")), lng = Double.parseDouble(p.get("lng"));
			me.lat = lat;
			me.lng = lng;
		}
		catch (RuntimeException e)
		{
			// no position in this call
		}
	}

	/** Metres between two points (haversine). */
	static double distance(double lat1, double lng1, double lat2, double lng2)
	{
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}

	static <T> List<T> filter(List<T> all, Predicate<T> keep, Comparator<T> order)
	{
		List<T> out = new ArrayList<>();
		for (T t : all)
			if (keep.test(t))
				out.add(t);
		out.sort(order);
		return out;
	}

	static int number(Map<String, String> p, String key)
	{
		try
		{
			return Integer.parseInt(p.get(key).trim());
		}
		catch (RuntimeException e)
		{
			throw new Refusal("参数错误：" + key);
		}
	}

	static double coordinate(Map<String, String> p, String key)
	{
		try
		{
			return Double.parseDouble(p.get(key).trim());
		}
		catch (RuntimeException e)
		{
			throw new Refusal("没有位置信息");
		}
	}

	static String text(Map<String, String> p, String key)
	{
		String s = p.getOrDefault(key, "").trim();
		if (s.isEmpty())
			throw new Refusal("内容不能为空");
		return s;
	}

	static String token()
	{
		return UUID.randomUUID().toString().replace("-", "");
	}

	static Map<String, Object> map(Object... kv)
	{
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	/** Writes maps, collections, numbers and strings as JSON. */
	static StringBuilder json(Object v, StringBuilder sb)
	{
		if (v == null)
			sb.append("null");
		else if (v instanceof Map)
		{
			sb.append('{');
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet())
			{
				if (sb.charAt(sb.length() - 1) != '{')
					sb.append(',');
				json(String.valueOf(e.getKey()), sb).append(':');
				json(e.getValue(), sb);
			}
			sb.append('}');
		}
		else if (v instanceof Collection)
		{
			sb.append('[');
			for (Object o : (Collection<?>) v)
			{
				if (sb.charAt(sb.length() - 1) != '[')
					sb.append(',');
				json(o, sb);
			}
			sb.append(']');
		}
		else if (v instanceof Number || v instanceof Boolean)
			sb.append(v);
		else
		{
			sb.append('"');
			for (char c : v.toString().toCharArray())
			{
				if (c == '"' || c == '\\')
					sb.append('\\').append(c);
				else if (c < 0x20 || c == 0x2028 || c == 0x2029)
					sb.append(String.format("\\u%04x", (int) c));
				else
					sb.append(c);
			}
			sb.append('"');
		}
		return sb;
	}

	/**
	 * Adds the pairs of a form-encoded text (one char per byte); an empty value doesn't replace a
	 * value already there, so "?&auth_token=" in a URL leaves a token from elsewhere.
	 */
	static void parseForm(String raw, Map<String, String> p)
	{
		for (String pair : raw.split("&"))
		{
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String k = decode(eq < 0 ? pair : pair.substring(0, eq));
			String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
			if (!v.isEmpty() || !p.containsKey(k))
				p.put(k, v);
		}
	}

	static String decode(String s)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0)
			{
				out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			}
			else
				out.write(c == '+' ? ' ' : c);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/** Text fields go to p, file fields (with a filename, or "ufile") to files. */
	static void parseMultipart(byte[] body, String type, Map<String, String> p, Map<String, byte[]> files)
	{
		Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
		if (!bm.find())
			return;
		byte[] delim = ("\r\n--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		byte[] all = new byte[body.length + 2];
		all[0] = '\r';
		all[1] = '\n';
		System.arraycopy(body, 0, all, 2, body.length);
		int pos = indexOf(all, delim, 0);
		while (pos >= 0)
		{
			int start = pos + delim.length + 2;
			int next = indexOf(all, delim, start);
			int headEnd = indexOf(all, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (next < 0 || headEnd < 0 || headEnd > next)
				break;
			String head = new String(all, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] data = Arrays.copyOfRange(all, headEnd + 4, next);
			Matcher nm = Pattern.compile("(?i)[; ]name=\"([^\"]*)\"").matcher(head);
			if (nm.find())
			{
				if (head.contains("filename=") || nm.group(1).equals("ufile"))
					files.put(nm.group(1), data);
				else
					p.put(nm.group(1), new String(data, StandardCharsets.UTF_8));
			}
			pos = next;
		}
	}

	static int indexOf(byte[] a, byte[] b, int from)
	{
		for (int i = Math.max(0, from); i + b.length <= a.length; i++)
		{
			int j = 0;
			while (j < b.length && a[i + j] == b[j])
				j++;
			if (j == b.length)
				return i;
		}
		return -1;
	}

	static void send(HttpExchange ex, int status, String type, byte[] b) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
		try (OutputStream o = ex.getResponseBody())
		{
			o.write(b);
		}
	}
}
