/*
 * Maps array resource names to integer identifiers in one consecutive block starting at
 * 2130903040, with a private constructor and no other members.
 */
package ch.evvarix.display;

public final class R$array {

  private R$array() {
  }

  public static int entries_air_volume_unit_preference = 2130903040;
  public static int entries_energy_unit_preference = 2130903041;
  public static int entries_power_unit_preference = 2130903042;
  public static int entries_pressure_unit_preference = 2130903043;
  public static int entries_temperature_unit_preference = 2130903044;
  public static int entries_volume_unit_preference = 2130903045;
  public static int entries_water_volume_unit_preference = 2130903046;
  /**
   * The entry_values_ fields follow the seven entries_ fields in the same suffix order, so each
   * pair differs by 7; for air volume the values are 2130903040 and 2130903047.
   */
  public static int entry_values_air_volume_unit_preference = 2130903047;
  public static int entry_values_energy_unit_preference = 2130903048;
  public static int entry_values_power_unit_preference = 2130903049;
  public static int entry_values_pressure_unit_preference = 2130903050;
  public static int entry_values_temperature_unit_preference = 2130903051;
  public static int entry_values_volume_unit_preference = 2130903052;
  public static int entry_values_water_volume_unit_preference = 2130903053;
}
