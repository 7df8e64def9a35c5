/*
 * Builds a context menu from disabled header rows and clickable dynamic-variable entries. Titles
 * and sub-titles are plain disabled items told apart by CSS class. Category and plugin entries are
 * appended into this same menu by the DynamicVarManager singleton, so the order of calls decides
 * the order on screen.
 */
package app.categories.logic.actions;

import app.core.dynamicvar.DynamicVar;
import app.core.dynamicvar.DynamicVarCriteria;
import app.core.dynamicvar.DynamicVarManager;
import app.core.views.MaxSizedContextMenu;

import javafx.scene.control.MenuItem;

public class LogicIfContextMenu extends MaxSizedContextMenu{
	
	public void addMainHeader(String title){
		MenuItem main_title=new MenuItem();
		// Main headers are always upper-cased, and disabling them keeps them from being picked as
		// choices.
		main_title.setText(title.toUpperCase());
		main_title.setDisable(true);
		main_title.getStyleClass().add("pgetStateMenuMainTitle");
		this.getItems().add(main_title);		
	}
	
	public void addSubTitle(String title){
		MenuItem info_title=new MenuItem();
		info_title.setText(title);
		info_title.setDisable(true);	
		info_title.getStyleClass().add("getStateMenuSubTitle");
		this.getItems().add(info_title);		
	}
	
	public void addSingleItem(DynamicVar item, DynamicVar.TagOptionListener listener){
		this.getItems().add(item.getMenuItem(listener));
	}
	
	public void addCategory(String key,String title, DynamicVar.TagOptionListener tagClickListener, DynamicVarCriteria criteria) {
		// Passes true for the fourth argument here, while addPlugins passes false and forwards a
		// null last argument unchanged.
		DynamicVarManager.get().addMenuItemsForKey(key,title, this, true, tagClickListener,criteria);
	}
	
	
	public void addPlugins(DynamicVar.TagOptionListener tagClickListener, DynamicVarCriteria criteria) {
		DynamicVarManager.get().addMenuItemsForPlugins(this, false,tagClickListener, criteria, null);
	}
	
}
