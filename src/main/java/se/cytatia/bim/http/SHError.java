/*
 * Holds one error as a code, a label and a detail label, with equality and hashing based only on
 * code and label, so two errors that differ only in detail compare equal. The constructors and the
 * code and label setters trim their input, so a null argument there throws a NullPointerException.
 */
package se.cytatia.bim.http;

public class SHError
{
    private String code = "";
    private String label = "";
    private String detailLabel = "";

    public SHError(String code, String label)
    {
    	// Trimming makes "E1 " and "E1" the same code, so such errors compare equal.
    	this.code = code.trim();
    	this.label = label.trim();

    }
    
    public SHError(String code, String label, String detailLabel)
    {
    	this.code = code.trim();
        this.label = label.trim();
        this.detailLabel = detailLabel.trim();
    }
    
	@Override
	public boolean equals(Object obj) 
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The exact class check means an instance of a subclass never equals an SHError.
		if (SHError.class != obj.getClass())
			return false;

		SHError other = (SHError) obj;
		if (code == null) 
		{
			if (other.code != null)
				return false;
		} 
		else if (!code.equals(other.code))
			return false;
		if (label == null)
		{
			if (other.label != null)
				return false;
		} 
		else if (!label.equals(other.label))
			return false;

		return true;
	}

	public String getCode() {
		return code;
	}

	public String getDetailLabel() {
		return detailLabel;
	}

	public String getLabel() {
		return label;
	}

	@Override
	public int hashCode() 
	{
		final int prime = 31;
		int result = 1;
		// Uses the same two fields as equals, so equal errors share a hash code.
		result = prime * result + ((code == null) ? 0 : code.hashCode());
		result = prime * result + ((label == null) ? 0 : label.hashCode());
		return result;
	}

	public void setCode(String code) {
		this.code = code.trim();
	}

	public void setDetailLabel(String detailLabel) {
		// The detail label is stored as given, untrimmed, unlike in the constructor.
		this.detailLabel = detailLabel;
	}

	public void setLabel(String label) {
		this.label = label.trim();
	}

	@Override
	public String toString() {
		// The output starts with a newline, so errors printed together each start on a new line.
		return "\nError{" + this.code + ", " + this.label + ", " + this.detailLabel + "}";
	}
}
