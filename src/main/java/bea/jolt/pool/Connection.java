package bea.jolt.pool;

import bea.jolt.JoltDefinition;
import bea.jolt.JoltException;
import bea.jolt.JoltMessage;
import bea.jolt.JoltParam;
import bea.jolt.JoltRemoteService;
import bea.jolt.JoltReply;
import bea.jolt.JoltSession;
import bea.jolt.JoltSessionAttributes;
import bea.jolt.Message;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The Jolt Connection Class .
 */
public class Connection { 
	
	/**
	 * Incremented after each successful init, so a default user name carries the number of
	 * sessions created before it.
	 */
	private static int g_count = 0;

	private EventSession g_session;
	private Transaction g_tran;
	private Factory g_rfactory;

	private String g_addr;
	private int g_usecount;
	private int g_syserrs;
	private int g_reqcount;
	private long g_lastused;

	/**
	 * This is the default constructor for the Connnection object.
	 */
	Connection() {
	}

	/**
	 * Initialize the Connection.:
	 * @param addr -
	 *          The address of the listener (i.e., //host:2006).
	 * @param props -
	 *          Specifies the UserInfo object that contains all the user
	 *          credentials.
	 * @return 0 Success, -1 Initialization failure
	 */
	int init(String addr, UserInfo props) {

		// Stored before the null check, so after a failed init getAddr() returns null.
		g_addr = addr;
		if (addr == null)
			return -1;

		final JoltSessionAttributes jsa = new JoltSessionAttributes();

		jsa.setString("APPADDRESS", addr);
		jsa.setInt("SENDTIMEOUT", 0);

		// Without props the receive timeout is not set and the session attributes keep their
		// default.
		if (props != null)
			jsa.setInt("RECVTIMEOUT", props.recv_timeout); 

		// connection mode defaults to 4; mode 1 gets an idle timeout
		if (jsa.getIntDef("CONNECTIONMODE", 4) == 1)
			jsa.setInt("IDLETIMEOUT", 3600); 
				// 3600 seconds = 1 hour
		
		// "//host:2006" gives "host"
		final String hname = addr.replaceFirst("^//", "").split(":")[0];

		String ustr;

		// Obtain user name and/or password, defaults if not set by user
		if ((props == null) || ((ustr = props.u_username) == null))
			ustr = "User." + g_count +"@" + hname;

		String rstr;
		if ((props == null) || ((rstr = props.u_userrole) == null))
			rstr = "webuser";

		String Pstr;

		if ((props == null) || ((Pstr = props.u_userpwd) == null))
			Pstr = "none";

		String Astr;
		if ((props == null) || ((Astr = props.u_appwd) == null))
			Astr = "none";

		g_lastused = System.currentTimeMillis();
		g_usecount = 0;
		g_syserrs = 0;
		g_session = new EventSession(this, jsa, ustr, rstr, Pstr, Astr);
		// Incremented only after the EventSession constructor returns, so a constructor that
		// throws leaves the number free for the next default user name.
		g_count++;
		g_reqcount = 0;
		return 0;
	}

	/**<br>
	 * This is the callback  on reply from server.
	 * 
	 * @param handler -
	 *          The reference to the implemented EventHandler interface
	 */
	void setEventHandler(EventHandler handler) {
		g_session.s_evnthdlr = handler;
	}

	/**
	 * Method to add the DisconnectHandler for the session.
	 * 
	 * @param handler -
	 *          Disconnect event handler.
	 */
	void setDisconnectHandler(DisconnectHandler handler) {
		g_session.s_dischdlr = handler;
	}

	/**
	 * Method to add the factory for the Result Object.
	 * 
	 * @param fact -
	 *          The factory for returning the Result object.
	 */
	void setResultFactory(Factory fact) {
		g_rfactory = fact;
	}

	/**
	 * starts a new Transaction.
	 * 
	 * @param timeout -
	 *          The timeout value for the Transaction in seconds.
	 * @param user_name -
	 *          The user name.
	 * @param user_role -
	 *          The user's role.
	 * @return Transaction Object
	 */

	final Transaction startTransaction(int timeout, String user_name, String user_role) {
		// A transaction whose session is gone counts as finished and is replaced. Only a live one
		// blocks a new start, either by throwing or by returning null, depending on the factory.
		if (g_tran == null || g_tran.getSession() == null) {
			g_tran = new Transaction(timeout, g_session, g_rfactory.useException(), user_name, user_role);
			return g_tran;
		} else {
			if (g_rfactory.useException())
				throw new TransactionException("Transaction has been in progress", null);
			else
				return null;
		}
	}



	/**
	 * Request to send an rpc message to the Jolt Listener. results obtained from
	 * the reply message are returned to the caller (when a reply message is
	 * available).
	 * 
	 * @param svc
	 *            - The service name.
	 * @param args_in
	 *            - The input replacement parameters from results.
	 * @param tran
	 *            - The transaction (null for non-transactional).
	 * @param inmission
	 *            - The submission id of the input data.
	 * @param outmission
	 *            - The submission id of the expected reply data.
	 * @return Result of the remote service call.
	 * @exception ServiceException
	 *                - Ecxeption for communication/server problems or JoltReply
	 *                Syserr condition);
	 * @exception TransactionException
	 *                - Excepetion for transaction processing problems (also the
	 *                rcode indicate the value of the nature of the problem)
	 * @exception ApplicationException
	 *                - Exception for business logic error, Object() = Result
	 *                Object.
	 */

	final Result call(String svc, Object args_in, Transaction tran, String inmission, String outmission)
			throws ServiceException, TransactionException, ApplicationException {
		Result result = g_rfactory.newResult(30);

		// Both are updated before the remote call, so failed calls still count as requests and
		// refresh the access time.
		g_lastused = System.currentTimeMillis();
		g_reqcount++;

		try {
			JoltRemoteService svcref = new JoltRemoteService(svc, g_session);
			JoltDefinition svcdef = svcref.getDefinition();

			if (args_in != null) {
				if (args_in instanceof DataSet) {
					addDataSet(svcref, svcdef, (DataSet) args_in);
				} else {
					// Each entry has the form "name=value". Null entries, entries without '=' and
					// names whose lookup throws are skipped. An args_in of any other type adds no
					// parameters.
					if (args_in instanceof String[]) {
						String[] pstr_list = (String[]) args_in;
						for (int i = 0; i < pstr_list.length; i++) {
							if (pstr_list[i] != null) {
								String pstrs[] = getNameVal(pstr_list[i]);
								if (pstrs != null) {
									try {
										JoltParam p = svcdef.getParam(pstrs[0]);
										addVal(svcref, p, pstrs[1]);
									} catch (NoSuchFieldError e) {
										continue;
									} catch (IllegalAccessError e) {
										continue;
									}
								}
							}
						}
					}
				}
			}

			try {
				svcref.call(((tran == null) ? null : tran.context), inmission, outmission);
			} catch (bea.jolt.ApplicationException appexp) {
				result.errtype = 1;
				result.errno = 11;
				result.errmsg = null;
			}

			result.applicationCode = svcref.getApplicationCode();

			for (Enumeration en = svcdef.getParams(); en.hasMoreElements();) {

				JoltParam p = (JoltParam) en.nextElement();
				// only output parameters are copied into the result
				if ((p.accessType() & 1) == 0)
					continue;

				String pn = p.getName();
				int cnt;
				// A parameter with no occurrences in the reply gets no key in the result at all,
				// not an empty Vector.
				if ((cnt = svcref.getOccurrenceCount(pn)) == 0)
					continue;
				Vector slot = new Vector(cnt);
				for (int i = 0; i < cnt; i++)
					slot.addElement(getVal(svcref, p, i));
				result.put(pn, slot);
			}
			svcref.done();

		} catch (bea.jolt.ServiceException e) {
			// Only Jolt failures raise the system error count. RuntimeException and other
			// exceptions below report errno 100 without counting.
			g_syserrs++;

			if (g_rfactory.useException()) {
				throw new ServiceException(e.getErrno(), e.getObject(), e.getMessage(),e.getErrorDetail(), e.getStringErrorDetail());
			} else {
				result.errtype = 2;
				result.errno = e.getErrno();
				result.errmsg = e.toString();
				result.detailErrno = e.getErrorDetail();
				result.detailErrmsg = e.getStringErrorDetail();
			}
		} catch (bea.jolt.TransactionException e) {
			g_syserrs++;

			if (g_rfactory.useException()) {
				throw new TransactionException(e.getErrno(), e.getMessage(), e);
			} else {
				result.errtype = 2;
				result.errno = e.getErrno();
				result.errmsg = e.toString();
			}
		} catch (JoltException e) {
			g_syserrs++;

			if (g_rfactory.useException()) {
				throw new ServiceException(e.getMessage(), e);
			} else {
				result.errtype = 2;
				result.errno = e.getErrno();
				result.errmsg = e.toString();
			}
		} catch (RuntimeException e) {

			if (g_rfactory.useException()) {
				throw e;
			} else {
				result.errtype = 2;
				result.errno = 100;
				result.errmsg = e.toString();
			}
		} catch (Exception e) {

			if (g_rfactory.useException()) {
				throw new ServiceException(e.getMessage(), e);
			} else {
				result.errtype = 2;
				result.errno = 100;
				result.errmsg = e.toString();
			}
		}

		// When exceptions are off, errtype 1 is returned in the result for the caller to inspect.
		if (result.errtype == 1)

			if (g_rfactory.useException())
				throw new ApplicationException(result);

		return result;
	}


	/**
	 * Tests whether the underlying session is alive.
	 * 
	 * @return true if the session exists and is alive.
	 */
	public final boolean isAlive() {
		return ((g_session != null) && g_session.isAlive());
	}

	/**
	 * Method to test if the session is in a transaction.
	 * 
	 * @return Returns true (the session is in a transaction), false (the session
	 *         is not in a transaction).
	 */
	public final boolean inTransaction() {
		// Side effect: a finished transaction is dropped here, which lets startTransaction create
		// a new one.
		if (g_tran != null && g_tran.getSession() == null)
			g_tran = null;
		return (g_tran != null);
	}

	/**
	 * Returns the last used time.
	 * 
	 * @return Date -
	 *         Returns the date object, representing the last used time.
	 */
	public final Date getAccessTime() {
		return new Date(g_lastused);
	}

	/**
	 * Returns the Use count for the Bean Object.
	 * 
	 * @return int -
	 *         Returns the number of times the bean has been used by the user.
	 */
	public final int getUseCount() {
		return g_usecount;
	}

	/**
	 * Returns the Error count for the Bean Object.
	 * 
	 * @return int -
	 *         Returns the number of times (system errors) the bean has failed in
	 *         event of server down etc.
	 */
	public final int getErrorCount() {
		return g_syserrs;
	}

	/**
	 * Returns the address of the listener.
	 * 
	 * @return The listener address this connection was initialized with.
	 */
	public final String getAddr() {
		return g_addr;
	}

	/**
	 * Get the number of remote calls that a bean has made.
	 * 
	 * @return The number of remote calls that a bean has made.
	 */
	public final int getRequestCount() {
		return g_reqcount;
	}



	/** 
	 * Terminate the Bean Object, this shuts down the Session.
	 */
	final void terminate() {
		if (g_session != null) {
			try {
				// The transaction is dropped first, and g_session is cleared in finally even if
				// endSession throws. After this, isAlive() is false and getBusyCount() returns 0.
				g_tran = null;
				g_session.endSession();
			} catch (Exception exp) {
			} finally {
				g_session = null;
			}
		}
	}


	/**
	 * Maintain the use count for the Bean Object.
	 */
	final int addBusyCount(int n) {
		// n may be negative to release a use. Returns the updated count.
		return g_usecount += n;
	}


	/** 
	 * Returns the Busy count for the Bean Object.
	 * @return The number of active requests against the remote service.
	 */
	public final int getBusyCount() {
		// Once terminated, this reports 0 whatever g_usecount holds.
		return (g_session == null) ? 0 : g_usecount ;
	}

	// HELPERS ( internal )
	/**
	 * This method returns the underlying session object to the caller.
	 * 
	 * @return JoltSession - Returns the session for the Jolt Object.
	 */
	final JoltSession getSession() {
		return g_session;
	}

	/**
	 * This method creates name value pair for getting the input parameters from
	 * the Jolt Object.
	 * 
	 * @return String[] - Containing the names and the values.
	 */
	private String[] getNameVal(String nv) {
		int p;
		// Splits at the first '=' only. "a=b=c" gives {"a","b=c"}, and "a=" gives {"a", null},
		// which addVal sends as zero or an empty string.
		if ((p = nv.indexOf('=')) < 0)
			return null;
		String[] r = new String[2];
		r[0] = nv.substring(0, p);
		r[1] = nv.substring(p + 1);
		if (r[1].length() == 0)
			r[1] = null;
		return r;
	}

	/**
	 * This function adds the input parameters found in the DataSet to the
	 * service request.
	 */
	private void addDataSet(JoltRemoteService svcref, JoltDefinition svcdef, DataSet dset) {

		// An expanded DataSet holds a Vector per key, and every element is sent. Keys that are not
		// input parameters are skipped, as are unknown keys whose lookup throws NoSuchFieldError.
		if (dset.expanded()) {
			for (Enumeration en = dset.keys(); en.hasMoreElements();) {
				String pname = (String) en.nextElement();
				try {
					JoltParam p = svcdef.getParam(pname);
					if ((p.accessType() & 2) == 0)
						continue;
					Vector d = (Vector) dset.get(pname);
					int cnt = d.size();
					for (int i = 0; i < cnt; i++)
						addVal(svcref, p, d.elementAt(i));
				} catch (NoSuchFieldError e) {
				} // skip on error
			}
			return;
		}

		for (Enumeration en = svcdef.getParams(); en.hasMoreElements();) {
			JoltParam p = (JoltParam) en.nextElement();
			if ((p.accessType() & 2) == 0)
				continue;
			// A max occurrence of 0 means unbounded. Values are read until the DataSet returns
			// null, and a single-occurrence parameter uses the non-indexed lookup.
			int cnt = p.getMaxOccurrence();
			if (cnt == 0)
				cnt = Integer.MAX_VALUE;
			for (int i = 0; i < cnt; i++) {
				Object d = (cnt == 1) ? dset.getValue(p.getName(), null) : dset.getValue(p.getName(), i, null);
				if (d == null)
					break;
				addVal(svcref, p, d);
			}
		}
	}

	/**
	 * This function adds the data as indicated in the DataSet or using the Param
	 * object.
	 */
	private void addVal(Message msg, JoltParam p, Object d) throws NumberFormatException {
		try {

			// A null value becomes 0 or "", and a String is parsed. Narrowing casts wrap silently:
			// "70000" as short gives 4464 and "300" as byte gives 44. An unknown type code adds
			// nothing.
			switch (p.getType()) {
				case 0:
					msg.addShort(p.getName(),
					      (d == null) ? (short) 0 : (d instanceof String) ? (short) Integer.parseInt((String) d)
					            : ((Short) d).shortValue());
					break;
				case 1:
					msg.addInt(p.getName(), (d == null) ? 0 : (d instanceof String) ? Integer.parseInt((String) d)
					      : ((Integer) d).intValue());
					break;
				case 2:
					msg.addByte(p.getName(),
					      (d == null) ? (byte) 0 : (d instanceof String) ? (byte) Integer.parseInt((String) d)
					            : ((Byte) d).byteValue());
					break;
				case 3:
					msg.addFloat(p.getName(),
					      (d == null) ? (float) 0.0 : (d instanceof String) ? Float.valueOf((String) d).floatValue()
					            : ((Float) d).floatValue());
					break;
				case 4:
					msg.addDouble(p.getName(),
					      (d == null) ? 0.0 : (d instanceof String) ? Double.valueOf((String) d).doubleValue()
					            : ((Double) d).doubleValue());
					break;
				case 5:
					msg.addString(p.getName(), (d == null) ? "" : (String) d);
					break;
				case 6:
					// A hex string becomes bytes; a null value is sent with length 0.
					if (d instanceof String) { // hex chars to bytes translation
						d = hex2bytes((String) d);
					}
					msg.addBytes(p.getName(), (byte[]) d, (d == null) ? 0 : ((byte[]) d).length);
					break;
			}

		} catch (NumberFormatException e) {
			// Rethrown with "name=value" so the failing parameter can be identified. The original
			// exception is not chained.
			throw new NumberFormatException(p.getName() + "=" + d);
		} catch (ClassCastException e) {
			throw new ClassCastException(p.getName() + "=" + d);
		}
	}

	private byte[] hex2bytes(String str) throws NumberFormatException {
		byte[] ab;
		if (str == null)
			return null;
		int len = str.length();
		if (len == 0)
			return null;
		// Two hex digits per byte, so "0aff" gives {10, -1}. For "abc" only "ab" is converted. An
		// empty or null string returns null.
		int alen = len / 2;
		ab = new byte[alen];
		// a trailing odd character is ignored
		int end = alen * 2;
		int i, j;
		for (i = 0, j = 0; i < end; i += 2, j++)
			ab[j] = (byte) Integer.parseInt(str.substring(i, i + 2), 16);
		return ab;
	}

	/**
	 * This function returns the data object for corresponding input and output
	 * data.
	 */
	static Object getVal(Message msg, JoltParam p, int i) {
		Object val;

		// Occurrences missing from the message give 0 for numeric types and null for string and
		// byte types. An unknown type code gives null.
		switch (p.getType()) {
			case 0:
				val = new Short(msg.getShortItemDef(p.getName(), i, (short) 0));
				break;
			case 1:
				val = new Integer(msg.getIntItemDef(p.getName(), i, 0));
				break;
			case 2:
				val = new Byte(msg.getByteItemDef(p.getName(), i, (byte) 0));
				break;
			case 3:
				val = new Float(msg.getFloatItemDef(p.getName(), i, (float) 0.0));
				break;
			case 4:
				val = new Double(msg.getDoubleItemDef(p.getName(), i, 0.0));
				break;
			case 5:
				val = msg.getStringItemDef(p.getName(), i, null);
				break;
			case 6:
				val = msg.getBytesItemDef(p.getName(), i, null);
				break;
			default:
				val = null;
		}

		return val;
	}

	/**
	 * The internal session class that provides the callbacks on reply of a
	 * message sent to the Jolt Listener and on disconnect.
	 */
	static class EventSession extends JoltSession {
		EventHandler s_evnthdlr;
		DisconnectHandler s_dischdlr;
		private final Connection connection;

		EventSession(final Connection c, final JoltSessionAttributes sa, final String u, final String r, final String p,
				final String ap) {
			super(sa, u, r, p, ap);
            this.connection = c;
		}

		/**
		 * The callback method on reply.
		 */
		public void onReply(JoltReply msg) {
			// Without an event handler, replies are ignored. Every field present in the reply is
			// copied, regardless of its access type.
			if (s_evnthdlr != null) {
				Result result = connection.g_rfactory.newResult(10);
				JoltMessage jmsg = (JoltMessage) msg.getMessage();
				JoltDefinition jdef = jmsg.getDefinition();
				for (Enumeration en = jmsg.getNames(); en.hasMoreElements();) {
					String pn = (String) en.nextElement();
					JoltParam p = jdef.getParam(pn);
					int cnt = jmsg.getOccurrenceCount(pn);
					Vector slot = new Vector(cnt);
					for (int i = 0; i < cnt; i++)
						slot.addElement(getVal(jmsg, p, i));
					result.put(pn, slot);
				}
				s_evnthdlr.actionPerformed(null, result);
			}
		}

		/**
		 * The dispatch the disconnect handler.
		 */
		public void onDisconnect() {
			if (s_dischdlr != null) {
				s_dischdlr.onDisconnect();
			}
		}
	}
}
