/*
 * Appends a close-bracket mark after every outer join, so that the Access dialect can nest the
 * joins.
 */
package com.cyderex.hibernate.dialect;

import org.hibernate.sql.ANSIJoinFragment;
import org.hibernate.sql.JoinFragment;

/**
 * Outer joins for Access, which wants the joins nested in brackets:
 * from ((a left outer join b on ...) left outer join c on ...). The fragment only follows the
 * first table, so it closes each join with {@link AccessDialect#CLOSE_BRACKET}; the dialect's
 * transformSelectString opens the brackets after "from" and turns the marks into ")".
 */
public class AccessJoinFragment extends ANSIJoinFragment {

	@Override
	public void addJoin(String tableName, String alias, String[] fkColumns, String[] pkColumns, int joinType,
			String on) {
		super.addJoin(tableName, alias, fkColumns, pkColumns, joinType, on);
		// There is one mark per join: with two joins the dialect opens two brackets after from,
		// giving ((orders o join lines ...) join items ...).
		addFromFragmentString(AccessDialect.CLOSE_BRACKET);
	}

	@Override
	public JoinFragment copy() {
		AccessJoinFragment copy = new AccessJoinFragment();
		// The copy starts from this fragment's from text, which already holds the marks.
		copy.addFromFragmentString(toFromFragmentString());
		return copy;
	}

}
