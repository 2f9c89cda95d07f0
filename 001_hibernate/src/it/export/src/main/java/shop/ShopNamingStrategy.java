package shop;

import org.hibernate.cfg.ImprovedNamingStrategy;

/** A naming strategy that only the project's own classes hold. */
public class ShopNamingStrategy extends ImprovedNamingStrategy {
  @Override
  public String classToTableName(String className) {
    // Prefixes the inherited name, so CustomerOrder maps to shop_customer_order.
    return "shop_" + super.classToTableName(className);
  }
}
