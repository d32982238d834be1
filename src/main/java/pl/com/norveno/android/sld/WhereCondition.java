package pl.com.norveno.android.sld;

/**
 * The SQL condition that selects the features of one style rule.
 */
public class WhereCondition {

	private final String filterExpression;
	private final int ruleIndex;
	private final boolean enabled;

	/**
	 * @param filterExpression a SQL boolean expression over the layer's attributes
	 * @param enabled false leaves the rule out of the query
	 */
	public WhereCondition(String filterExpression, int ruleIndex, boolean enabled) {
		this.filterExpression = filterExpression;
		this.ruleIndex = ruleIndex;
		this.enabled = enabled;
	}

	public String getFilterExpression() {
		return filterExpression;
	}

	public int getRuleIndex() {
		return ruleIndex;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
