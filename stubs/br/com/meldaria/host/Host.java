/*
 * Stand-in host program: plays the part of the platform that loads this module. It opens the
 * stand-in database, runs SQL scripts on it, calls a session bean's service with a request read
 * from a file, printing the response body, fires the scheduler, and does the platform's CRUD part
 * for an entity (saving a record, listing rows, building metadata) through the listener and field
 * interceptors the entity dictionary registers.
 *
 * Usage (several commands may run in one process, separated by a lone "+"):
 *   sql  FILE                  runs the SQL script FILE on the database
 *   call SERVICE.METHOD FILE   calls METHOD of bean SERVICE (e.g. AgendamentoCtbzSP) with the
 *                              request body in FILE (XML, or JSON when FILE ends with .json)
 *   tick                       one scheduler tick: AgendadorCtbzJob.onSchedule(), then waits for
 *                              the accounting jobs it started
 *   save ENTITY FILE           saves the record in FILE (properties COLUMN=value): the entity's
 *                              listener runs beforeInsert (new key) or beforeUpdate (stored key)
 *                              on the value object, then the row is stored; prints the stored row
 *   list ENTITY [WHERE...]     lists the rows (WHERE on this.COLUMN); the listener's
 *                              loadCustomData answers when it gives rows
 *   metadata ENTITY            option lists of the entity's fields (keyed by dd.Campo number) as
 *                              the listener's interceptMetadata leaves them, then the options
 *                              the registered field interceptors add
 * A JSON call also gets a servlet context over the web folder and an HTTP request and session;
 * report files the service stores in the session are written to the report folder.
 * Settings are system properties: ctbz.db.url, usuario_logado, mostrar.todos.os.historicos,
 * ctbz.web.dir (web folder, default src/main/webapp), ctbz.report.dir (default target).
 */
package br.com.meldaria.host;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.Database;
import br.com.meldaria.jape.core.EntityDictionary;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.data.vo.CampoVO;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.interceptor.FieldMetadataInterceptor;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.DataSet;
import br.com.meldaria.modelcore.util.DataSetEntity;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.SessionFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ejb.FinderException;
import javax.ejb.SessionContext;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.h2.tools.RunScript;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class Host {

	private static final String FACADES = "br.com.meldaria.ctbz.model.facades.";

	public static void main(String[] args) throws Exception {
		int status = 0;
		try {
			int from = 0;
			for (int i = 0; i <= args.length; i++) {
				if (i == args.length || "+".equals(args[i])) {
					System.out.println(run(Arrays.copyOfRange(args, from, i)));
					from = i + 1;
				}
			}
		} catch (Exception e) {
			Throwable t = e instanceof InvocationTargetException ? e.getCause() : e;
			System.err.println("Erro: " + t.getMessage());
			status = 1;
		}
		// the jobs already started end their run, also when a later command failed
		for (Thread job : jobThreads()) {
			job.join();
		}
		System.exit(status);
	}

	/** Runs one command and returns what it prints. */
	public static String run(String... args) throws Exception {
		String command = args.length > 0 ? args[0] : "";
		if ("sql".equals(command) && args.length == 2) {
			return runScript(new File(args[1]));
		}
		if ("call".equals(command) && args.length == 3) {
			return call(args[1], new File(args[2]));
		}
		if ("tick".equals(command) && args.length == 1) {
			return tick();
		}
		if ("save".equals(command) && args.length == 3) {
			return save(args[1], new File(args[2]));
		}
		if ("list".equals(command) && args.length >= 2) {
			return list(args[1], String.join(" ", Arrays.copyOfRange(args, 2, args.length)));
		}
		if ("metadata".equals(command) && args.length == 2) {
			return metadata(args[1]);
		}
		throw new IllegalArgumentException("uso: sql ARQUIVO | call SERVICO.METODO ARQUIVO | save ENTIDADE ARQUIVO | list ENTIDADE [WHERE] | metadata ENTIDADE | tick");
	}

	static String runScript(File script) throws Exception {
		try (Connection conn = Database.connect(); FileReader reader = new FileReader(script, StandardCharsets.UTF_8)) {
			RunScript.execute(conn, reader);
			conn.commit();
		}
		return "ok";
	}

	public static String call(String serviceMethod, File request) throws Exception {
		int dot = serviceMethod.indexOf('.');
		Object bean = createBean(serviceMethod.substring(0, dot));
		ServiceContext ctx = newServiceContext(request);
		invoke(bean, bean.getClass().getMethod(serviceMethod.substring(dot + 1), ServiceContext.class), ctx);
		return printBody(ctx.getBodyElement()) + writeReports(ctx);
	}

	/**
	 * One firing of the platform scheduler: calls onSchedule() on the scheduler bean and waits for
	 * the job threads ("CTBZ Job #n") it started; answers their names, one a line.
	 */
	public static String tick() throws Exception {
		Timestamp start = new Timestamp(System.currentTimeMillis());
		Object scheduler = createBean("AgendadorCtbzJob");
		invoke(scheduler, scheduler.getClass().getMethod("onSchedule"));
		for (Thread job : jobThreads()) {
			job.join();
		}
		List<String> names = new ArrayList<>();
		try (Connection conn = Database.connect();
				PreparedStatement fired = conn.prepareStatement("SELECT NUAGENDAMENTO FROM TSIAGT WHERE TIPOAGE = 'CTZ' AND DHULTDISP >= ? ORDER BY NUAGENDAMENTO")) {
			fired.setTimestamp(1, start);
			ResultSet rs = fired.executeQuery();
			while (rs.next()) {
				names.add("CTBZ Job #" + rs.getBigDecimal(1));
			}
		}
		return String.join("\n", names);
	}

	/** Calls a bean's method, rethrowing what the method threw. */
	static void invoke(Object bean, Method method, Object... args) throws Exception {
		try {
			method.invoke(bean, args);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof Error) {
				throw (Error) e.getCause();
			}
			throw (Exception) e.getCause();
		}
	}

	private static Set<Thread> jobThreads() {
		Set<Thread> jobs = new HashSet<>();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().startsWith("CTBZ Job #")) jobs.add(t);
		}
		return jobs;
	}

	/** Creates the container-facing class of a bean and hands it a SessionContext. */
	public static Object createBean(String service) throws Exception {
		Object bean = Class.forName(FACADES + service + "Session").getConstructor().newInstance();
		bean.getClass().getMethod("setSessionContext", SessionContext.class).invoke(bean, sessionContext());
		return bean;
	}

	static ServiceContext newServiceContext(File request) throws Exception {
		if (request.getName().endsWith(".json")) {
			ServiceContext ctx = new ServiceContext(new Element("requestBody"));
			ctx.setJsonRequestBody(new String(Files.readAllBytes(request.toPath()), StandardCharsets.UTF_8));
			setWeb(ctx);
			return ctx;
		}
		Element body = new SAXBuilder().build(request).getRootElement();
		return new ServiceContext((Element) body.detach());
	}

	static String printBody(Element body) {
		XMLOutputter out = new XMLOutputter(Format.getCompactFormat());
		StringBuilder text = new StringBuilder();
		for (Object attribute : body.getAttributes()) {
			text.append(((org.jdom.Attribute) attribute).getName()).append('=').append(((org.jdom.Attribute) attribute).getValue()).append('\n');
		}
		for (Object child : body.getChildren()) {
			text.append(out.outputString((Element) child)).append('\n');
		}
		return text.toString().trim();
	}

	/** The CRUD listener the dictionary registers for the entity (the adapter, which does nothing, otherwise). */
	static CRUDServiceListenerAdapter listener(String entity) throws Exception {
		String name = EntityDictionary.getListener(entity);
		return name == null ? new CRUDServiceListenerAdapter() : (CRUDServiceListenerAdapter) Class.forName(name).getConstructor().newInstance();
	}

	static String save(String entity, File file) throws Exception {
		Properties record = new Properties();
		try (FileReader in = new FileReader(file, StandardCharsets.UTF_8)) {
			record.load(in);
		}
		EntityFacade facade = EntityFacadeFactory.getDWFFacade();
		CRUDServiceListenerAdapter listener = listener(entity);
		Object[] key = EntityDictionary.getRequired(entity).getPrimaryKey().stream().map(record::getProperty).toArray();
		SessionHandle hnd = JapeSession.open();
		try {
			hnd.execWithTX(() -> {
				PersistentLocalEntity stored = null;
				try {
					stored = facade.findEntityByPrimaryKey(entity, key);
				} catch (FinderException newRow) {
				}
				DynamicVO vo = (DynamicVO) (stored != null ? stored.getValueObject() : facade.getDefaultValueObjectInstance(entity));
				for (String column : record.stringPropertyNames())
					vo.setProperty(column, record.getProperty(column));
				if (stored != null) {
					listener.beforeUpdate(vo);
					stored.setValueObject(vo);
				} else {
					listener.beforeInsert(vo);
					facade.createEntity(entity, vo);
				}
			});
			return facade.findEntityByPrimaryKeyAsVO(entity, key).toString();
		} finally {
			JapeSession.close(hnd);
		}
	}

	static String list(String entity, String where) throws Exception {
		FinderWrapper finder = new FinderWrapper(entity, where, new Object[0]);
		SessionHandle hnd = JapeSession.open();
		try {
			Collection<?> rows = listener(entity).loadCustomData(finder);
			if (rows == null) rows = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);
			StringBuilder out = new StringBuilder();
			for (Object row : rows)
				out.append(row).append('\n');
			return out.append(rows.size()).append(" registro(s)").toString();
		} finally {
			JapeSession.close(hnd);
		}
	}

	static String metadata(String entity) throws Exception {
		EntityDictionary.Entity e = EntityDictionary.getRequired(entity);
		SessionHandle hnd = JapeSession.open();
		try {
			Map<Object, Map<?, ?>> optionsByField = new LinkedHashMap<>();
			Map<Object, String> names = new HashMap<>();
			for (DynamicVO campo : EntityFacadeFactory.getCoreFacade().findByDynamicFinderAsVO(new FinderWrapper("dd.Campo", "this.nomeTabela = ?", new Object[] { e.getTable() }))) {
				optionsByField.put(((CampoVO) campo).getNumero(), new LinkedHashMap<>());
				names.put(((CampoVO) campo).getNumero(), campo.asString("nome"));
			}
			Map<String, Object> entities = new HashMap<>();
			entities.put(entity, new DataSetEntity(optionsByField));
			listener(entity).interceptMetadata(new DataSet(entities), new Element("metadata").setAttribute("entity", entity));
			StringBuilder out = new StringBuilder();
			for (Map.Entry<Object, Map<?, ?>> field : optionsByField.entrySet())
				if (!field.getValue().isEmpty()) out.append(names.get(field.getKey())).append(": ").append(join(field.getValue().values())).append('\n');
			for (Map.Entry<String, String> interceptor : e.getFieldInterceptors().entrySet()) {
				DataDictionaryUtils.Field field = (DataDictionaryUtils.Field) DataDictionaryUtils.getFieldMetadata(entity, interceptor.getKey());
				((FieldMetadataInterceptor) Class.forName(interceptor.getValue()).getConstructor().newInstance()).interceptMetadata(field);
				out.append(field.getName()).append(" (interceptor): ").append(join(field.getOptions().entrySet())).append('\n');
			}
			return out.toString().trim();
		} finally {
			JapeSession.close(hnd);
		}
	}

	private static String join(Collection<?> items) {
		return items.stream().map(String::valueOf).collect(Collectors.joining(", "));
	}

	/** The container's context of a bean: it keeps the rollback-only mark the bean sets. */
	static SessionContext sessionContext() {
		boolean[] rollbackOnly = { false };
		return (SessionContext) Proxy.newProxyInstance(Host.class.getClassLoader(), new Class<?>[] { SessionContext.class }, (proxy, m, a) -> {
			switch (m.getName()) {
			case "setRollbackOnly":
				rollbackOnly[0] = true;
				return null;
			case "getRollbackOnly":
				return rollbackOnly[0];
			case "toString":
				return "SessionContext";
			case "hashCode":
				return System.identityHashCode(proxy);
			case "equals":
				return proxy == a[0];
			default:
				return null;
			}
		});
	}

	/** Hands the call a servlet context over the web folder and an HTTP request with its session. */
	static void setWeb(ServiceContext ctx) {
		File webDir = new File(System.getProperty("ctbz.web.dir", "src/main/webapp"));
		Map<String, Object> contextAttributes = new HashMap<>();
		ctx.setServletContext(proxy(ServletContext.class, (m, a) -> {
			if ("getResourceAsStream".equals(m)) {
				File file = new File(webDir, ((String) a[0]).replaceFirst("^/", ""));
				return file.isFile() ? new FileInputStream(file) : null;
			}
			return attributes(contextAttributes, m, a);
		}));
		Map<String, Object> sessionAttributes = new HashMap<>();
		HttpSession session = proxy(HttpSession.class, (m, a) -> attributes(sessionAttributes, m, a));
		ctx.setHttpRequest(proxy(HttpServletRequest.class, (m, a) -> "getSession".equals(m) ? session : null));
	}

	interface Handler {
		Object handle(String method, Object[] args) throws Exception;
	}

	@SuppressWarnings("unchecked")
	static <T> T proxy(Class<T> type, Handler handler) {
		return (T) Proxy.newProxyInstance(Host.class.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> handler.handle(m.getName(), a));
	}

	static Object attributes(Map<String, Object> map, String method, Object[] args) {
		switch (method) {
		case "getAttribute":
			return map.get(args[0]);
		case "setAttribute":
			return map.put((String) args[0], args[1]);
		case "removeAttribute":
			return map.remove(args[0]);
		case "getAttributeNames":
			return Collections.enumeration(new ArrayList<>(map.keySet()));
		default:
			return null;
		}
	}

	/** Writes each report file stored in the call's HTTP session to ctbz.report.dir/KEY-NAME. */
	static String writeReports(ServiceContext ctx) throws Exception {
		StringBuilder text = new StringBuilder();
		HttpSession session = ctx.getHttpRequest() == null ? null : ctx.getHttpRequest().getSession();
		for (String key : session == null ? new ArrayList<String>() : Collections.list(session.getAttributeNames())) {
			if (session.getAttribute(key) instanceof SessionFile) {
				SessionFile file = (SessionFile) session.getAttribute(key);
				File out = new File(System.getProperty("ctbz.report.dir", "target"), key + "-" + file.getName());
				out.getParentFile().mkdirs();
				Files.write(out.toPath(), file.getData());
				text.append("\narquivo=").append(out.getPath());
			}
		}
		return text.toString();
	}
}
