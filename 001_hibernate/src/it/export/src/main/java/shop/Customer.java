/*
 * JPA entity with a Long primary key and a full name.
 */
package shop;

import javax.persistence.Entity;
import javax.persistence.Id;

@Entity
public class Customer {
  @Id
  private Long id;

  private String fullName;
}
