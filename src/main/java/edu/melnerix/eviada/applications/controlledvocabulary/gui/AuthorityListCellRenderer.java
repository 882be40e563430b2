/*
 * Draws list and combo cells for authorities: the base renderer sets colours and borders, then the
 * text is replaced with the authority's name, a localized placeholder for null, or the value's
 * string form for anything else.
 */
package edu.melnerix.eviada.applications.controlledvocabulary.gui;

import edu.melnerix.eviada.shared.cv.container.Authority;
import edu.melnerix.eviada.shared.utils.LocalizationHelper;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

public class AuthorityListCellRenderer extends DefaultListCellRenderer {
    private static final long serialVersionUID = 1L;
    
    @Override
     public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
         Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
         if(value == null) {
        	 setText(LocalizationHelper.getString(this.getClass(), "null"));
         } else if(value instanceof Authority) {
        	 setText(((Authority)value).name);
         } else {
        	 setText(String.valueOf(value));
         }
         // c is this renderer itself, so the setText calls above shape what is returned.
         return c;
     }

}
