/*
 * Declares an action whose run step does nothing and whose static IS_ALLOWED_IN set holds six
 * fixed integer codes, filled once at class load.
 */
package app.categories.logic.actions;

import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;

import java.util.HashSet;

public class LogicIfAndElseAction extends BaseAction{


	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	static{
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}
	
	@Override
	public void doAction(LocalStates local) {
		
	}
	

}
