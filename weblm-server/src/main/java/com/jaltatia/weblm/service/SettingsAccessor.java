/*
 * Declares a named setting with time, day, email and username fields, status and schedule records,
 * a save step and validity checks for host, email, time and day.
 */
package com.jaltatia.weblm.service;

public interface SettingsAccessor
{
    public String getName();
    public String getTime();
    public void setTime(String time);
    public String getDay();
    public void setDay(String day);
    public String getEmail();
    public void setEmail(String emailId);
    public String getUsername();
    public void setUsername(String user);
    public StatusRecord getStatusRecord();
    public ScheduleRecord getScheduleRecord();
    /**
     * Declares Exception as well as ConfigException, so callers must catch Exception.
     */
    public void save() throws ConfigException, Exception;
    public boolean isEnabled();
    public boolean isValidHost(String host);
    public boolean isValidEmail(String email);
    public boolean isValidTime(String time);
    public boolean isValidDay(String day);
}
