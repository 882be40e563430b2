/*
 * Describes one custom field: an id, a name and an optional array of allowed option values, each
 * with a display name, description, rank and default flag. Equality and hashCode use only the
 * field id. getDefaultValue scans the options in array order and returns the first one flagged as
 * default.
 */
package edu.melnerix.eviada.shared.cv.container;

import java.io.Serializable;

public class CustomFieldDefinition implements Serializable
{
    private static final long serialVersionUID = 1L;
    private int fieldId;
    private String fieldName;
    private FieldValueOptionDefinition[] values;

    /**
     * Names the field "custom field" and gives it no options; in every constructor fieldId stays 0
     * until setFieldId is called.
     */
    public CustomFieldDefinition()
    {
        this.fieldName = "custom field";
        values = null;
    }

    /**
     * Leaves values null, which getDefaultValue treats as having no default.
     */
    public CustomFieldDefinition(String fieldName)
    {
        this.fieldName = fieldName;
    }

    public CustomFieldDefinition(String fieldName,
            FieldValueOptionDefinition[] values)
    {
        this.fieldName = fieldName;
        this.values = values;
    }

    public void setFieldName(String fieldName)
    {
        this.fieldName = fieldName;
    }

    public String getFieldName()
    {
        return fieldName;
    }

    public void setValues(FieldValueOptionDefinition[] values)
    {
        this.values = values;
    }

    public FieldValueOptionDefinition[] getValues()
    {
        return values;
    }

    public void setFieldId(int fieldId)
    {
        this.fieldId = fieldId;
    }

    public int getFieldId()
    {
        return fieldId;
    }

    /**
     * Returns null for a null or empty array and when no option is flagged; with options [a,
     * b(default), c(default)] it returns b.
     */
    public FieldValueOptionDefinition getDefaultValue()
    {
        if(values == null || values.length == 0)
        {
            return null;
        }
        for(FieldValueOptionDefinition optionValue : values)
        {
            if(optionValue.isDefault)
            {
                return optionValue;
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object other)
    {
        if(other instanceof CustomFieldDefinition)
        {
            // The cast routes to the typed overload below, so both comparison paths agree on the
            // id alone.
            return equals((CustomFieldDefinition)other);
        }
        else
        {
            return false;
        }
    }

    public boolean equals(CustomFieldDefinition other)
    {
        return fieldId == other.fieldId ;
    }

    @Override
    public int hashCode()
    {
        // The id itself is the hash, matching equals.
        return fieldId;
    }

    /**
     * One selectable value of a custom field; option serves both as its stored value and as its
     * text from toString.
     */
    public static class FieldValueOptionDefinition implements Serializable
    {
        private static final long serialVersionUID = 1L;
        private String option;
        private String optionDisplayName;
        private String optionDescription;
        /**
         * Stored only; nothing in this class sorts by the rank.
         */
        private int optionRank;
        private boolean isDefault;

        public FieldValueOptionDefinition()
        {}

        public FieldValueOptionDefinition(String option,
                String optionDisplayName, String optionDescription,
                int optionRank, boolean isDefault)
        {
            this.option = option;
            this.optionDisplayName = optionDisplayName;
            this.optionDescription = optionDescription;
            this.optionRank = optionRank;
            setDefault(isDefault);
        }

        public void setOption(String option)
        {
            this.option = option;
        }

        public String getOption()
        {
            return option;
        }

        public void setOptionDisplayName(String optionDisplayName)
        {
            this.optionDisplayName = optionDisplayName;
        }

        public String getOptionDisplayName()
        {
            return optionDisplayName;
        }

        public void setOptionDescription(String optionDescription)
        {
            this.optionDescription = optionDescription;
        }

        public String getOptionDescription()
        {
            return optionDescription;
        }

        public void setOptionRank(int optionRank)
        {
            this.optionRank = optionRank;
        }

        public int getOptionRank()
        {
            return optionRank;
        }

        public void setDefault(boolean isDefault)
        {
            this.isDefault = isDefault;
        }

        public boolean isDefault()
        {
            return isDefault;
        }

        @Override
        public String toString()
        {
            return option;
        }
    }
}
