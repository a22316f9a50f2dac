package bea.jolt.pool;

import bea.jolt.JoltDefinition;
import bea.jolt.JoltParam;

import java.util.Enumeration;
import java.util.Vector;

public class ServiceInfo {

	private String d_name;
	private JoltDefinition d_def;

	/**
	 * The name attribute of service.
	 * 
	 * @param name
	 *            - The name of the Service
	 */
	public void setName(String name) {
		d_name = name;
	}

	/**
	 * Method to get the DataSet Object based on Service Name.
	 * 
	 * @param pool
	 *            - The Session pool instance.
	 * @return The newly created DataSet, initialized to the service parameters.
	 */
	public DataSet getDataSet(SessionPool pool) {

		// The definition is cached after the first successful lookup. A later setName does not
		// reload it, and a failed lookup is retried on the next call.
		if (d_def == null) {
			if ((d_def = pool.getDefinition(d_name)) == null)
				return null;
		}

		DataSet args = pool.newDataSet(d_def.numParams(), false);

		JoltParam p;
		for (Enumeration params = d_def.getParams(); params.hasMoreElements();) {
			p = (JoltParam) params.nextElement();
			// only input parameters get a slot
			if ((p.accessType() & 2) == 0)
				continue;
			int cnt = p.getMaxOccurrence();
			if (cnt == 0)
				cnt = 10; // default initial capacity
			args.put(p.getName(), new Vector(cnt));
		}
		return args;
	}

	/**
	 * Loads the service definition from the pool if not yet loaded.
	 * 
	 * @param pool
	 *            - The Session pool instance.
	 * @return 0 on success, -1 if the definition is not available.
	 */
	public int getDefinition(SessionPool pool) {

		if (d_def == null) {
			if ((d_def = pool.getDefinition(d_name)) == null)
				return -1;
		}

		return 0;
	}

	/**
	 * Returns the label name of the Parameter name given an index
	 * 
	 * @param name
	 *            - The name of the Parameter.
	 * @param i
	 *            - The index in the DataSet parameter list.
	 * @return The formatted label name with index for multiple list type or name
	 *         only for simple type.
	 */
	public String getLabel(String name, int i) {

		// Without a definition, or for a name it lacks, the indexed form is returned, for example
		// "ACCT",2 gives "ACCT[2]".
		if (d_def == null)
			return name + "[" + i + "]";

		JoltParam p = getParam(name);
		if (p == null)
			return name + "[" + i + "]";

		// A single-occurrence parameter drops the index.
		if (p.getMaxOccurrence() == 1)
			return p.getName();

		return p.getName() + "[" + i + "]";
	}

	/**
	 * Get Field name given an index.
	 * 
	 * @param name
	 *            - The name of the Parameter.
	 * @param i
	 *            - The index in the DataSet parameter list.
	 * @return The formatted field name with index for multiple list type or name
	 *         only for simple type.
	 */
	public String getFieldName(String name, int i) {

		if (d_def == null)
			return name + "_" + i;

		JoltParam p = getParam(name);
		if (p == null)
			return name + "_" + i;

		if (p.getMaxOccurrence() == 1)
			return p.getName();

		return p.getName() + "_" + i;
	}

	// The definition throws NoSuchFieldError for a name it lacks; that gives null here.
	private JoltParam getParam(String name) {
		try {
			return d_def.getParam(name);
		} catch (NoSuchFieldError e) {
			return null;
		}
	}

	/**
	 * Max Occurrence Parameter.
	 * 
	 * @param name
	 *            - The name of the Parameter.
	 * @return number of occurrences.
	 */
	public int getMaxCount(String name) {
		// Returns 0 when no definition is loaded and -1 for an unknown name. A returned 0 from the
		// definition means unbounded.
		if (d_def == null)
			return 0;

		final JoltParam p = getParam(name);
		
		if (p == null) {
			return -1;
		}
		return p.getMaxOccurrence();
	}

	/**
	 * Get the Maximum length of the Form Field Element.
	 * 
	 * @param name
	 *            - The name of the Parameter.
	 * @return The length of the parameter, based on the type.
	 */
	public int getDisplayLength(String name) {

		if (d_def == null)
			return 0;

		final JoltParam p = getParam(name);
		
		if (p == null) {
			return 0;
		}


		final int DEFAULT_STRING_LENGTH = 32;// Default length for string
		final int DEFAULT_CARRAY_LENGTH = 80;// Default length for carray
		// Type codes match those in Connection.addVal. A max length of 0 falls back to the string
		// or carray default.
		switch (p.getType()) {
			case 0:
				return 6;
			case 1:
				return 12;
			case 2:
				return 2;
			case 3:
				return 16;
			case 4:
				return 32;
			case 5: {
				int len = p.getMaxLength();
				return (len == 0) ? (DEFAULT_STRING_LENGTH) : len;
			}
			case 6: {
				int len = p.getMaxLength();
				return (len == 0) ? (DEFAULT_CARRAY_LENGTH) : len;
			}
		}

		return 0;
	}

	/**
	 * Get the Type of the Parameter.
	 * 
	 * @param name
	 *            - The name of the Parameter.
	 * @return The type name (String, Int32, Short, Double, Float, Char8,
	 *         Carray).
	 */
	public String getType(String name) {

		if (d_def == null)
			return null;

		final JoltParam p = getParam(name);
		
		if (p == null) {
			return null;
		}

		switch (p.getType()) {
			case 0:
				return "Short";
			case 1:
				return "Int32";
			case 2:
				return "Char8";
			case 3:
				return "Float";
			case 4:
				return "Double";
			case 5:
				return "String";
			case 6:
				return "Carray";
		}

		return null;
	}


}
