/*
 * Account details as received in JSON and passed between Android components as a Parcel. Jackson
 * reads every field directly under the names given in @JsonProperty and ignores properties it does
 * not know, so extra server fields do not break parsing. The Parcel constructor and writeToParcel
 * must list the fields in the same order and with the same types: strings as strings and each
 * Boolean as one byte. CREATOR is how Android rebuilds an instance from that stream.
 */
package com.elrovel.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AccountInfo implements Parcelable
{

    /**
     * Android finds this static field by name when unmarshalling; removing or renaming it makes
     * the class unreadable from a Parcel.
     */
    public static final Creator<AccountInfo> CREATOR = new Creator<AccountInfo>()
    {
        @Override
        public AccountInfo createFromParcel(Parcel in)
        {
            return new AccountInfo(in);
        }

        @Override
        public AccountInfo[] newArray(int size)
        {
            return new AccountInfo[size];
        }
    };

    @JsonProperty("username")
    private String username;

    @JsonProperty("company")
    private String company;

    @JsonProperty("vatNumber")
    private String vatNumber;

    @JsonProperty("country")
    private String country;

    @JsonProperty("countryCode")
    private String countryCode;

    @JsonProperty("organizationNumber")
    private String organizationNumber;

    @JsonProperty("socialSecurityNumber")
    private String socialSecurityNumber;

    /**
     * The flags are Boolean objects, so a value missing from the JSON stays null after parsing,
     * where a primitive would become false.
     */
    @JsonProperty("newsletter")
    private Boolean newsletter;

    @JsonProperty("email")
    private String email;

    @JsonProperty("firstName")
    private String firstName;

    @JsonProperty("lastName")
    private String lastName;

    @JsonProperty("requireOrganizationNumber")
    private Boolean requireOrganizationNumber;

    @JsonProperty("requireSocialSecurityNumber")
    private Boolean requireSocialSecurityNumber;

    @JsonProperty("requireVATNumber")
    private Boolean requireVATNumber;

    /**
     * No-argument constructor for Jackson, which creates the object first and then fills in its
     * fields.
     */
    public AccountInfo()
    {
    }

    /**
     * Reads in exactly the order writeToParcel writes: seven strings, the newsletter byte, three
     * strings, then the three require bytes.
     */
    protected AccountInfo(Parcel in)
    {
        username = in.readString();
        company = in.readString();
        vatNumber = in.readString();
        country = in.readString();
        countryCode = in.readString();
        organizationNumber = in.readString();
        socialSecurityNumber = in.readString();
        // Any nonzero byte gives true, and a null written as 0 comes back as false rather than
        // null, so a Parcel round trip loses the difference between unset and false.
        newsletter = in.readByte() != 0;
        email = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        requireOrganizationNumber = in.readByte() != 0;
        requireSocialSecurityNumber = in.readByte() != 0;
        requireVATNumber = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Any change, addition or reordering of a write here needs the same change in the Parcel
        // constructor; otherwise later fields are read from the wrong bytes.
        dest.writeString(username);
        dest.writeString(company);
        dest.writeString(vatNumber);
        dest.writeString(country);
        dest.writeString(countryCode);
        dest.writeString(organizationNumber);
        dest.writeString(socialSecurityNumber);
        // A Boolean field that the server left out (null) is written as false.
        dest.writeByte((byte) (Boolean.TRUE.equals(newsletter) ? 1 : 0));
        dest.writeString(email);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeByte((byte) (Boolean.TRUE.equals(requireOrganizationNumber) ? 1 : 0));
        dest.writeByte((byte) (Boolean.TRUE.equals(requireSocialSecurityNumber) ? 1 : 0));
        dest.writeByte((byte) (Boolean.TRUE.equals(requireVATNumber) ? 1 : 0));
    }

    @Override
    public int describeContents()
    {
        // Zero because no field holds a file descriptor.
        return 0;
    }

    public String getUsername()
    {
        return username;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    public String getCompany()
    {
        return company;
    }

    public void setCompany(String company)
    {
        this.company = company;
    }

    public String getVatNumber()
    {
        return vatNumber;
    }

    public void setVatNumber(String vatNumber)
    {
        this.vatNumber = vatNumber;
    }

    public String getCountry()
    {
        return country;
    }

    public void setCountry(String country)
    {
        this.country = country;
    }

    public String getCountryCode()
    {
        return countryCode;
    }

    public void setCountryCode(String countryCode)
    {
        this.countryCode = countryCode;
    }

    public String getOrganizationNumber()
    {
        return organizationNumber;
    }

    public void setOrganizationNumber(String organizationNumber)
    {
        this.organizationNumber = organizationNumber;
    }

    public String getSocialSecurityNumber()
    {
        return socialSecurityNumber;
    }

    public void setSocialSecurityNumber(String socialSecurityNumber)
    {
        this.socialSecurityNumber = socialSecurityNumber;
    }

    /**
     * Can return null for an object parsed from JSON; after a Parcel round trip it is never null.
     */
    public Boolean getNewsletter()
    {
        return newsletter;
    }

    public void setNewsletter(Boolean newsletter)
    {
        this.newsletter = newsletter;
    }

    public String getEmail()
    {
        return email;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    public String getFirstName()
    {
        return firstName;
    }

    public void setFirstName(String firstName)
    {
        this.firstName = firstName;
    }

    public String getLastName()
    {
        return lastName;
    }

    public void setLastName(String lastName)
    {
        this.lastName = lastName;
    }

    /**
     * As with the other require getters, null means the server sent no value, so callers that
     * unbox it must check for null first.
     */
    public Boolean getRequireOrganizationNumber()
    {
        return requireOrganizationNumber;
    }

    public void setRequireOrganizationNumber(Boolean requireOrganizationNumber)
    {
        this.requireOrganizationNumber = requireOrganizationNumber;
    }

    public Boolean getRequireSocialSecurityNumber()
    {
        return requireSocialSecurityNumber;
    }

    public void setRequireSocialSecurityNumber(Boolean requireSocialSecurityNumber)
    {
        this.requireSocialSecurityNumber = requireSocialSecurityNumber;
    }

    public Boolean getRequireVATNumber()
    {
        return requireVATNumber;
    }

    public void setRequireVATNumber(Boolean requireVATNumber)
    {
        this.requireVATNumber = requireVATNumber;
    }
}
