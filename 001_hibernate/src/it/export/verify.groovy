// Checks the scripts that the three executions of the export goal wrote.
// Hibernate formats each statement over several lines and puts a blank line before the next one.
def statements = { String path ->
  def file = new File(basedir, path)
  assert file.isFile() : "missing " + path
  file.text.trim().split(/\n\s*\n/).collect { it.trim().replaceAll(/\s+/, " ") }
}

def drop = statements("target/sql/drop.sql")
def create = statements("target/sql/create.sql")

// The drop script drops both tables and creates nothing.
assert drop.any { it ==~ /(?i)drop table customer( .*|;)/ }
assert drop.any { it ==~ /(?i)drop table customer_order( .*|;)/ }
assert !drop.any { it =~ /(?i)create / }

// The create script creates both tables and the foreign key and drops nothing.
assert create.any { it ==~ /(?i)create table customer \(.*full_name.*/ }
assert create.any { it ==~ /(?i)create table customer_order \(.*/ }
assert create.any { it ==~ /(?i)alter table customer_order add constraint \w+ foreign key \(customer\) references customer;/ }
assert !create.any { it =~ /(?i)drop / }

// Each statement ends with the one delimiter, and the strategy's names replace the class names.
(drop + create).each { assert it.endsWith(";") && it.indexOf(";") == it.length() - 1 : it }
assert !(drop + create).any { it.contains("CustomerOrder") || it.contains("fullName") }

// An unknown strategy is reported, and the scripts keep Hibernate's default names.
def log = new File(basedir, "build.log").text
assert log.contains("cannot find the informed Hibernate naming strategy. Be sure that you informed the correct class name (ClassNotFoundException).")
assert statements("target/unknown/create.sql").any { it ==~ /create table CustomerOrder \(.*/ }
assert statements("target/unknown/drop.sql").any { it ==~ /drop table CustomerOrder( .*|;)/ }

// A strategy from the project's own classes is found and used.
assert statements("target/project/create.sql").any { it ==~ /(?i)create table shop_customer_order \(.*/ }

return true
