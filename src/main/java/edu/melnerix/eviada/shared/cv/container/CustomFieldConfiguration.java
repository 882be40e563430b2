/*
 * Holds the list of custom field definitions and finds one by field id with a linear scan,
 * returning the first match or null when no definition has that id.
 */
package edu.melnerix.eviada.shared.cv.container;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CustomFieldConfiguration implements Serializable
{
    private static final long serialVersionUID = 1L;
    private List<CustomFieldDefinition> customFields = new ArrayList<CustomFieldDefinition>();

    public void setCustomFields(List<CustomFieldDefinition> customFields)
    {
        // Keeps the caller's list reference, so later changes the caller makes to that list show
        // here.
        this.customFields = customFields;
    }

    public List<CustomFieldDefinition> getCustomFields()
    {
        return customFields;
    }
    
    public CustomFieldDefinition getCustomFieldDefinition(int fieldId)
    {
        for(CustomFieldDefinition def : customFields)
        {
            if(def.getFieldId() == fieldId)
            {
                return def;
            }
        }
        
        return null;
    }
}
